/*
 * Escapes a string so it can sit inside a quoted JavaScript literal and reverses that, so
 * unescapeJS(escapeJS(s)) returns s.
 */
package ua.com.alrato.utils;

/**
 * Escapes text for a JavaScript string literal and back.
 */
public class StringUtil {

    /**
     * Backslash and both quote kinds get a leading backslash, and newline, carriage return and tab
     * become two-character escapes; for example a"b followed by a newline becomes a\"b\n. A null
     * value throws at value.length().
     */
    public static String escapeJS(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                case '\'':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeJS(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The i + 1 check keeps a backslash at the very end as a plain character; otherwise
            // the character after it is consumed here by advancing i.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                switch (next) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    // Any other escaped character, such as a quote or a backslash, is kept without
                    // its backslash.
                    default:
                        sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
