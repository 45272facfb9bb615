/*
 * Snaps a position onto a polyline of road points. getFixedPosition runs pointToLineDistance on
 * each consecutive pair of points to find the nearest segment, then projects the position onto
 * that segment with nearestPointOnLine. Longitude is treated as a flat x and latitude as a flat y,
 * so distances come out in degrees, not metres. The class keeps no state between calls.
 */
package ua.com.alrato.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeoHelper {
	/**
     * Finds the point on line AB nearest to point P.
     * @param ax start longitude
     * @param ay start latitude
     * @param bx end longitude
     * @param by end latitude
     * @param px passenger longitude
     * @param py passenger latitude
     * @param clampToSegment keep the result between A and B
     * @return location of the nearest point
     */

	private static Location nearestPointOnLine(
            double ax, double ay,
            double bx, double by,
            double px, double py,
            boolean clampToSegment)
    {
        // Only the longitude and latitude of this Location are set; it serves as a holder for the
        // two result coordinates.
        Location result = new Location("");

        double apx = px - ax;
        double apy = py - ay;
        double abx = bx - ax;
        double aby = by - ay;

        double ab2 = abx * abx + aby * aby;
        double ap_ab = apx * abx + apy * aby;
        // t is the projection of AP onto AB, as a fraction of AB's length: for A=(0,0), B=(2,0)
        // and P=(1,1), ap_ab is 2 and ab2 is 4, so t is 0.5, the midpoint.
        double t = ap_ab / ab2;

        // Clamping t to the range 0 to 1 keeps the result on the segment. For P beyond B, say t =
        // 1.5, the result becomes B itself.
        if (clampToSegment)
        {
            if (t < 0)
            {
                t = 0;
            }
            else if (t > 1)
            {
                t = 1;
            }
        }

        // The result is A + t·AB, with x written back as longitude and y as latitude.
        result.setLongitude(ax + abx * t);
        result.setLatitude(ay + aby * t);

        return result;
    }


	/**
	 * Snaps the position onto the nearest segment of the road.
	 */
	public LatLng getFixedPosition(List<LatLng> roadPoints, LatLng pos) {
		LatLng map_point_pass;
		// With a null list or fewer than two points there is no segment, so the position is
		// returned unchanged as a new LatLng.
		if (roadPoints != null && (roadPoints.size() > 1)) {
		    LatLng lt = new LatLng(roadPoints.get(0).latitude,
		            roadPoints.get(0).longitude);
		    LatLng lt2 = new LatLng(roadPoints.get(1).latitude,
		            roadPoints.get(1).longitude);
		    
		    // segment holds the index of the start point of the nearest segment found so far.
		    // Seeding minimalDistance with segment 0's distance keeps the first pass from
		    // replacing it, and the strict comparison below makes ties keep the earlier segment.
		    int segment = 0;
		    
		    double minimalDistance = pointToLineDistance(lt, lt2, pos);
		    double currentDistance = 0;
		    // Checks every segment i, from point i to point i+1; three points give segments 0 and
		    // 1.
		    for (int i = 0; i < roadPoints.size() - 1; i++) {
		        LatLng l1 = new LatLng(roadPoints.get(i).latitude,
		                roadPoints.get(i).longitude);
		        LatLng l2 = new LatLng(roadPoints.get(i + 1).latitude,
		                roadPoints.get(i + 1).longitude);
		        currentDistance = pointToLineDistance(l1, l2, pos);
		        if (currentDistance < minimalDistance) {
		            minimalDistance = currentDistance;
		            segment = i;
		        }
		    }
		
		    // segment + 1 is a valid index because the loop only ever sets segment to values up to
		    // size - 2.
		    double ax = roadPoints.get(segment).longitude, ay = roadPoints.get(segment).latitude;
		    double bx = roadPoints.get(segment + 1).longitude, by = roadPoints.get(segment + 1).latitude;

            // The projection is clamped, so the snapped point lies between the two ends of the
            // chosen segment.
            Location result = nearestPointOnLine(ax, ay, bx, by, pos.longitude, pos.latitude, true);
		    // LatLng takes latitude first, so the Location's coordinates are read back in that
		    // order.
		    map_point_pass = new LatLng(result.getLatitude(), result.getLongitude());
		} else {
		    map_point_pass = new LatLng(pos.latitude, pos.longitude);
		}

		return map_point_pass;
	}
	
	/**
	 * Returns the flat distance in degrees from P to the closest point of segment L1–L2, with
	 * longitude as x and latitude as y. getFixedPosition only compares these values with one
	 * another.
	 */
	public double pointToLineDistance(LatLng L1, LatLng L2, LatLng P) {
        double A = P.longitude - L1.longitude;
        double B = P.latitude - L1.latitude;
        double C = L2.longitude - L1.longitude;
        double D = L2.latitude - L1.latitude;
		
        double dot = A * C + B * D;
        double len_sq = C * C + D * D;
        double param = dot / len_sq;
		
        double xx, yy;
		
        // A param below 0 or above 1 means the foot of the perpendicular falls outside the
        // segment, so the nearer endpoint is used. For L1=(0,0), L2=(1,0) and P=(3,4), param is 3
        // and the result is hypot(-2,-4) ≈ 4.47.
        if (param < 0) {
            xx = L1.longitude;
            yy = L1.latitude;
        } else if (param > 1) {
            xx = L2.longitude;
            yy = L2.latitude;
        } else {
            xx = L1.longitude + param * C;
            yy = L1.latitude + param * D;
        }
		
        double dx = xx - P.longitude;
        double dy = yy - P.latitude;
		
        return Math.hypot(dx, dy);
    }
}
