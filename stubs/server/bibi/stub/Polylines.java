// Part of the BiBi stub server (see BibiStubServer): the distances the stand-in computes with, and
// its points in Google's encoded-polyline format, which google-maps-services' PolylineEncoding
// reads and writes.
package bibi.stub;

import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polylines {
    static final double EARTH_RADIUS = 6371000.0;

    private Polylines() {
    }

    /** The points of an encoded polyline, as PolylineEncoding reads them. */
    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        for (LatLng point : PolylineEncoding.decode(encoded)) {
            points.add(new double[]{point.lat, point.lng});
        }
        return points;
    }

    public static String encode(List<double[]> points) {
        List<LatLng> path = new ArrayList<>();
        for (double[] point : points) {
            path.add(new LatLng(point[0], point[1]));
        }
        return PolylineEncoding.encode(path);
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
