/*
 * Picks the Lviv region label in Latin or Cyrillic script according to how much of name consists
 * of ASCII letters; both labels end with a space.
 */
package ua.com.alrato.utils;

public class LocalizationUtil {

    private static final String LATIN_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String getLvivName(String name) {
        int countOfLatinSymbols = 0;

        for (int i = 0; i < name.length(); i++) {
            char symbolToAnalize = name.charAt(i);

            if (LATIN_LETTERS.contains(new String(new char[]{symbolToAnalize}))) {
                countOfLatinSymbols++;
            }
        }

        // An empty name returns here, before the division. Otherwise more than 70% Latin letters
        // selects the Latin label: "Lviv" gives 4/4 = 1.0, while "Lviv 1" gives 4/6 ≈ 0.67 and the
        // Cyrillic label.
        if(countOfLatinSymbols == 0) {
            return "Львівська область ";
        } else if((double) countOfLatinSymbols / name.length() > 0.7) {
            return "Lviv oblast ";
        } else {
            return "Львівська область ";
        }
    }
}
