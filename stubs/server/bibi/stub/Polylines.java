// Part of the BiBi stub server (see BibiStubServer): Google's encoded-polyline format and the
// distances the stand-in computes with.
package bibi.stub;

import java.util.ArrayList;
import java.util.List;

public final class Polylines {
    static final double EARTH_RADIUS = 6371000.0;

    private Polylines() {
    }

    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (encoded != null && index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return points;
    }

    public static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Metres from p to the segment a-b, on a local flat projection. */
    static double distanceToSegment(double[] p, double[] a, double[] b) {
        double scale = Math.cos(Math.toRadians(p[0]));
        double ax = (a[1] - p[1]) * scale;
        double ay = a[0] - p[0];
        double bx = (b[1] - p[1]) * scale;
        double by = b[0] - p[0];
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
        double x = ax + t * dx;
        double y = ay + t * dy;
        return Math.toRadians(Math.sqrt(x * x + y * y)) * EARTH_RADIUS;
    }

    /** Index of the first vertex of the first segment of path that passes within radius of p, or -1. */
    static int nearestSegment(List<double[]> path, double[] p, double radius) {
        if (path.size() == 1) {
            return distance(path.get(0), p) <= radius ? 0 : -1;
        }
        for (int i = 0; i + 1 < path.size(); i++) {
            if (distanceToSegment(p, path.get(i), path.get(i + 1)) <= radius) {
                return i;
            }
        }
        return -1;
    }

    static double length(List<double[]> path) {
        double length = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            length += distance(path.get(i), path.get(i + 1));
        }
        return length;
    }
}
