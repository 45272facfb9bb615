/*
 * Wraps a GoogleMap with the drawing, lookup and tracking the map screens need. A static instance
 * is shared until a different map arrives or the last holder calls onDestroy, while the location
 * client and the reference count are static and outlive single helpers. Web lookups build a query
 * with the API key, fetch it on AsyncTask's pool and post the text back; a directions reply is
 * first drawn as routes, one of which is current. Movement polls the device position every few
 * seconds, moves the camera along the current route and reports, once each, when the driver nears
 * the passenger marker or the route's end.
 */
package ua.com.alrato.maps;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.com.bebeep.R;
import ua.com.alrato.app.BibiApplication;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.maps.models.Geometry;
import ua.com.alrato.maps.models.RouteResponse;
import ua.com.alrato.maps.models.Routes;

/**
 * One helper shared by the map screens and the location service. It draws on the map it was last
 * given, asks Google's web services off the main thread and answers on the main thread through
 * {@link CallbackMapHelper#onComplete} with the request code, and follows the device along the
 * current route.
 */
public class GoogleMapHelper {

    /**
     * Line widths in pixels: the current traced route is drawn bold, alternatives thin.
     */
    public static final int POLYLINE_WIDTH_THIN = 4;
    public static final int POLYLINE_WIDTH_BOLD = 8;
    public static final int POLYLINE_WIDTH_VERY_BOLD = 12;

    /**
     * Codes handed to onComplete with the reply. PASSENGER_APPROACHING and DESTINATION_APPROACHING
     * use the same callback for movement events, with a small JSON of their own.
     */
    public static final int REQUEST_DIRECTIONS = 1;
    public static final int REQUEST_GEOCODING = 2;
    public static final int REQUEST_PREDICTIONS = 3;
    public static final int REQUEST_DETAILS = 4;
    public static final int REQUEST_REVERSE_GEOCODING = 5;
    public static final int PASSENGER_APPROACHING = 6;
    public static final int DESTINATION_APPROACHING = 7;
    public static final int REQUEST_NEARBY_BUS_STATIONS = 11;

    private static final String LOG_TAG = GoogleMapHelper.class.getSimpleName();
    /**
     * Milliseconds between two movement ticks.
     */
    private static final long MOVEMENT_INTERVAL = 3000;
    /**
     * Metres within which the approach to the passenger or to the destination is reported.
     */
    private static final float APPROACHING_DISTANCE = 200f;
    /**
     * Metres, sent as the search radius for bus stations.
     */
    private static final int BUS_STATIONS_RADIUS = 500;
    /**
     * Camera zoom for a looked-up address and for a single point.
     */
    private static final float ADDRESS_ZOOM = 15f;
    private static final float POINT_ZOOM = 17f;
    /**
     * Pixels kept free around the routes when the camera fits them.
     */
    private static final int BOUNDS_PADDING = 50;
    /**
     * How far from a route, in screen pixels, a tap still selects it.
     */
    private static final int ROUTE_TAP_PIXELS = 40;

    public interface CallbackMapHelper {
        void state(String message);

        void onComplete(int requestCode, String json);
    }

    /**
     * The helper getInstance hands out; replaced when a different map arrives and cleared by
     * onDestroy.
     */
    private static GoogleMapHelper sInstance;
    /**
     * Shared by every helper. Screens raise and lower it, and onDestroy and disconnectApiClient
     * act only at zero or below.
     */
    private static int sReferenceCount;
    /**
     * One location client for every helper, built on first need.
     */
    private static GoogleApiClient sApiClient;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GeoHelper mGeoHelper = new GeoHelper();
    private final Gson mGson = new Gson();
    private GoogleMap mMap;
    private CallbackMapHelper mCallback;
    /**
     * Whether traceRoute and addWaypointAndTrace put markers at the route's points.
     */
    private boolean mShowRouteMarkers;
    private boolean mDraggableAnchor;
    /**
     * The one anchor marker; setupMarker removes it when a new anchor is placed.
     */
    private Marker mAnchor;
    private Marker mPassengerMarker;
    private Marker mTempMarker;
    /**
     * Markers of traced routes, removed only by clearRoutes.
     */
    private final List<Marker> mRouteMarkers = new ArrayList<>();
    /**
     * The routes of the last directions reply.
     */
    private final List<Route> mTracedRoutes = new ArrayList<>();
    /**
     * Lines drawn by buildPolyline, kept apart so that a new directions reply leaves them on the
     * map.
     */
    private final List<Polyline> mBuiltPolylines = new ArrayList<>();
    /**
     * The route that getCurrentPolyline and movement use: the selected traced route or the last
     * built line. It is null before either exists and after a new directions reply clears the
     * traced ones.
     */
    private Route mCurrentRoute;
    /**
     * Origin, destination and stops of the last trace, reused by each added waypoint.
     */
    private LatLng mRouteStart;
    private LatLng mRouteEnd;
    private final List<LatLng> mWaypoints = new ArrayList<>();
    /**
     * True while the movement runnable should keep rescheduling itself.
     */
    private boolean mMoving;
    /**
     * Each approach is reported once until these flags are reset.
     */
    private boolean mPassengerNotified;
    private boolean mDestinationNotified;

    /** A drawn route: its line, its encoded polyline and its points. */
    private static class Route {
        final Polyline polyline;
        final String encoded;
        final List<LatLng> points;

        Route(Polyline polyline, String encoded, List<LatLng> points) {
            this.polyline = polyline;
            this.encoded = encoded;
            this.points = points;
        }
    }

    private GoogleMapHelper() {
        // The application's context: a screen that goes away before its map is ready asks with none.
        mContext = BibiApplication.getContext();
    }

    /**
     * The helper of the given map, or with no map the latest one. A map other than the one the
     * latest helper draws on gets a new helper, so that a screen keeps its own map and callback
     * when another screen opens over it; showRouteMarkers tells whether traced routes get markers
     * at their points. A context that is a CallbackMapHelper receives the replies.
     */
    public static GoogleMapHelper getInstance(Context context, GoogleMap map, boolean showRouteMarkers) {
        // && binds before ||, so a null map never replaces the helper, and a helper with no map
        // yet adopts the first map it is given.
        if (sInstance == null || map != null && sInstance.mMap != null && map != sInstance.mMap) {
            sInstance = new GoogleMapHelper();
        }
        if (map != null) {
            sInstance.mMap = map;
            sInstance.mShowRouteMarkers = showRouteMarkers;
        }
        // Any other context leaves the earlier callback in place.
        if (context instanceof CallbackMapHelper) {
            sInstance.mCallback = (CallbackMapHelper) context;
        }
        return sInstance;
    }

    public static void incrementReferenceCount() {
        sReferenceCount++;
    }

    public static void decrementReferenceCount() {
        sReferenceCount--;
    }

    /** Disconnects from the location services once no one holds the helper. */
    public static void disconnectApiClient() {
        // The count is read at call time, so a holder must lower it first for its own release to
        // disconnect.
        if (sReferenceCount <= 0 && sApiClient != null) {
            sApiClient.disconnect();
            sApiClient = null;
        }
    }

    /** Called by a screen that goes away: once no one holds the helper, the next screen gets a new one. */
    public void onDestroy() {
        // The screen's own helper: replies still under way find no one to tell.
        mCallback = null;
        // While holders remain, movement and the location client go on and the shared instance is
        // kept.
        if (sReferenceCount <= 0) {
            pauseMovement();
            disconnectApiClient();
            sInstance = null;
        }
    }

    public void setCallback(CallbackMapHelper callback) {
        mCallback = callback;
    }

    public void setDraggableAnchor(boolean draggableAnchor) {
        mDraggableAnchor = draggableAnchor;
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public void buildGoogleApiClient() {
        // connect() returns at once; the connection completes in the background.
        sApiClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).build();
        sApiClient.connect();
    }

    /** The device's position; the callback hears of it through state() before its name is asked. */
    public LatLng getLastKnownLocation() {
        if (sApiClient == null) {
            buildGoogleApiClient();
        }
        // Reads the fused provider's cached fix, which is null when it has none.
        Location location = LocationServices.FusedLocationApi.getLastLocation(sApiClient);
        if (location == null) {
            return null;
        }
        if (mCallback != null) {
            mCallback.state("last known location " + location.getLatitude() + "," + location.getLongitude());
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** Metres from the device to the point; the largest float when the device's position is unknown. */
    public float calculateDistanceTo(LatLng point) {
        LatLng position = getLastKnownLocation();
        return position == null ? Float.MAX_VALUE : getDistance(position, point);
    }

    public float getDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        // Location.distanceBetween fills results[0] with the distance in metres.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    // Google's web services

    public void getLocationName(LatLng latLng) {
        getLocationName(latLng, null);
    }

    public void getLocationName(LatLng latLng, String language) {
        // latlng is sent as lat,lng, such as 50.45,30.52; a null language leaves that parameter
        // out.
        request(REQUEST_REVERSE_GEOCODING, "geocode/json", new Uri.Builder()
                .appendQueryParameter("latlng", latLng.latitude + "," + latLng.longitude), language);
    }

    public void getLocationByAddressName(String name) {
        getLocationByAddressName(name, null);
    }

    public void getLocationByAddressName(String name, String language) {
        request(REQUEST_GEOCODING, "geocode/json", new Uri.Builder().appendQueryParameter("address", name), language);
    }

    public void getLocationPredictions(String text) {
        request(REQUEST_PREDICTIONS, "place/autocomplete/json", new Uri.Builder().appendQueryParameter("input", text), null);
    }

    public void getLocationDetails(String reference) {
        request(REQUEST_DETAILS, "place/details/json", new Uri.Builder().appendQueryParameter("reference", reference), null);
    }

    public void getNearbyBusstations(LatLng latLng) {
        request(REQUEST_NEARBY_BUS_STATIONS, "place/nearbysearch/json", new Uri.Builder()
                .appendQueryParameter("location", latLng.latitude + "," + latLng.longitude)
                .appendQueryParameter("radius", String.valueOf(BUS_STATIONS_RADIUS))
                .appendQueryParameter("types", "bus_station"), null);
    }

    private void request(final int requestCode, String service, Uri.Builder params, String language) {
        if (language != null) {
            params.appendQueryParameter("language", language);
        }
        // The API key is added to every query.
        params.appendQueryParameter("key", mContext.getString(R.string.google_maps_api_key));
        // The service path and the encoded query follow the API base URL directly, as in
        // geocode/json?address=... after the base.
        final String url = mContext.getString(R.string.google_maps_api_url) + service + params.build().toString();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 leaves the reply null, as does an IOException.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reply = BibiRequest.read(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "request failed: " + url, e);
                }
                final String json = reply;
                // The outcome is posted to the main thread, since drawing and the callback touch
                // the map and views.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request reaches the callback only as a state message, never
                        // through onComplete.
                        if (json == null) {
                            if (mCallback != null) {
                                mCallback.state("request " + requestCode + " failed");
                            }
                            return;
                        }
                        // Routes are drawn before the callback runs, so onComplete can already
                        // read the current polyline.
                        if (requestCode == REQUEST_DIRECTIONS) {
                            drawRoutes(json);
                        }
                        // mCallback is read when the reply lands, so a screen that called
                        // onDestroy meanwhile hears nothing.
                        if (mCallback != null) {
                            mCallback.onComplete(requestCode, json);
                        }
                    }
                });
            }
        });
    }

    // Markers and camera

    public void showAddress(Geometry geometry) {
        showAddress(new LatLng(geometry.location.lat, geometry.location.lng));
    }

    public void showAddress(LatLng latLng) {
        // moveCamera jumps there without animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ADDRESS_ZOOM));
    }

    public void zoomToPoint(LatLng latLng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, POINT_ZOOM));
    }

    public BitmapDescriptor getMarkerIcon(MarkerTypes markerType) {
        switch (markerType) {
            case START_POINT_MARKER:
                return getMarkerIcon(R.drawable.marker_start);
            case END_POINT_MARKER:
                return getMarkerIcon(R.drawable.marker_end);
            case INTERMEDIATE_POINT_MARKER:
                return getMarkerIcon(R.drawable.marker_intermediate);
            default:
                // Any type not listed, the passenger marker among them, gets the passenger icon.
                return getMarkerIcon(R.drawable.marker_passenger);
        }
    }

    public BitmapDescriptor getMarkerIcon(int drawableRes) {
        return BitmapDescriptorFactory.fromResource(drawableRes);
    }

    /** An anchor marker is the one point the user is placing: a new anchor replaces the old one. */
    public Marker setupMarker(LatLng position, boolean anchor) {
        return setupMarker(position, anchor, getMarkerIcon(MarkerTypes.START_POINT_MARKER), null);
    }

    public Marker setupMarker(LatLng position, boolean anchor, BitmapDescriptor icon, String title) {
        return setupMarker(position, anchor, icon, title, false);
    }

    public Marker setupMarker(LatLng position, boolean anchor, BitmapDescriptor icon, String title, boolean flat) {
        // Anchor 0.5, 1 puts the bottom middle of the icon on the position, so a pin's tip marks
        // the point.
        return setupMarker(position, anchor, icon, title, flat, 0.5f, 1f);
    }

    public Marker setupMarker(LatLng position, boolean anchor, BitmapDescriptor icon, String title,
                              boolean flat, float anchorU, float anchorV) {
        // Only an anchor marker can be dragged, and only after setDraggableAnchor(true).
        Marker marker = mMap.addMarker(new MarkerOptions().position(position).icon(icon).title(title)
                .flat(flat).anchor(anchorU, anchorV).draggable(anchor && mDraggableAnchor));
        if (anchor) {
            if (mAnchor != null) {
                mAnchor.remove();
            }
            mAnchor = marker;
        }
        return marker;
    }

    /** Marks where the driver's passenger waits; movement tells when the driver is near it. */
    public void setupPassengerMarker(LatLng position) {
        if (mPassengerMarker != null) {
            mPassengerMarker.remove();
        }
        // Not an anchor, so the user's anchor marker stays. A new passenger position re-arms its
        // approach report.
        mPassengerMarker = setupMarker(position, false, getMarkerIcon(MarkerTypes.PASSENGER_MARKER), null);
        mPassengerNotified = false;
    }

    public void setupTempMarker(LatLng position, int zoom) {
        // Only one temporary marker exists at a time.
        if (mTempMarker != null) {
            mTempMarker.remove();
        }
        mTempMarker = setupMarker(position, false, getMarkerIcon(MarkerTypes.INTERMEDIATE_POINT_MARKER), null);
        // Unlike showAddress, the caller chooses the zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }

    // Routes

    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each point is two signed deltas from the previous one, latitude then longitude, in units
        // of 1e-5 degree. An empty string gives an empty list.
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 gives five data bits, least significant chunk first;
                    // a value of 0x20 or more means another chunk follows. A string cut mid-chunk
                    // throws StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit holds the sign: a result of 4 gives 2, and 3 gives ~1, that is
                // -2.
                deltas[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += deltas[0];
            lng += deltas[1];
            // The running sums are scaled back, so 5045000 becomes 50.45.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /** Asks for directions with alternatives; the first route becomes the current one. */
    public void traceRoute(LatLng start, String startTitle, String startSnippet, LatLng end, String endTitle, String endSnippet) {
        mRouteStart = start;
        mRouteEnd = end;
        // A new trace forgets the stops of the last one; earlier route markers stay until
        // clearRoutes.
        mWaypoints.clear();
        if (mShowRouteMarkers) {
            addRouteMarker(start, startTitle, startSnippet, MarkerTypes.START_POINT_MARKER);
            addRouteMarker(end, endTitle, endSnippet, MarkerTypes.END_POINT_MARKER);
        }
        requestDirections();
    }

    public void addWaypointAndTrace(LatLng waypoint, String title, String snippet) {
        // Needs traceRoute to have run, since the request reads its origin and destination.
        mWaypoints.add(waypoint);
        if (mShowRouteMarkers) {
            addRouteMarker(waypoint, title, snippet, MarkerTypes.INTERMEDIATE_POINT_MARKER);
        }
        requestDirections();
    }

    private void addRouteMarker(LatLng position, String title, String snippet, MarkerTypes type) {
        Marker marker = mMap.addMarker(new MarkerOptions().position(position).title(title).snippet(snippet)
                .icon(getMarkerIcon(type)));
        mRouteMarkers.add(marker);
    }

    private void requestDirections() {
        Uri.Builder params = new Uri.Builder()
                .appendQueryParameter("origin", mRouteStart.latitude + "," + mRouteStart.longitude)
                .appendQueryParameter("destination", mRouteEnd.latitude + "," + mRouteEnd.longitude)
                .appendQueryParameter("alternatives", String.valueOf(mWaypoints.isEmpty()));
        if (!mWaypoints.isEmpty()) {
            StringBuilder waypoints = new StringBuilder();
            for (LatLng waypoint : mWaypoints) {
                // Stops are joined with | in the order added, as in 50.4,30.5|50.41,30.6.
                waypoints.append(waypoints.length() == 0 ? "" : "|").append(waypoint.latitude).append(',').append(waypoint.longitude);
            }
            params.appendQueryParameter("waypoints", waypoints.toString());
        }
        request(REQUEST_DIRECTIONS, "directions/json", params, null);
    }

    private void drawRoutes(String json) {
        // Earlier traced routes go even when the reply has none, so an empty reply leaves no
        // current route.
        removeTracedRoutes();
        RouteResponse response = mGson.fromJson(json, RouteResponse.class);
        if (response.routes == null || response.routes.length == 0) {
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Routes route : response.routes) {
            List<LatLng> points = decodePolyline(route.overview_polyline.points);
            for (LatLng point : points) {
                bounds.include(point);
            }
            Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(points));
            mTracedRoutes.add(new Route(polyline, route.overview_polyline.points, points));
        }
        // The first route of the reply is selected, and the camera fits all of them.
        selectRoute(mTracedRoutes.get(0));
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING));
    }

    private void selectRoute(Route current) {
        mCurrentRoute = current;
        for (Route route : mTracedRoutes) {
            // The current route is blue and bold; every other traced route is gray and thin.
            route.polyline.setColor(route == current ? MapColors.BLUE.getColor() : MapColors.GRAY.getColor());
            route.polyline.setWidth(route == current ? POLYLINE_WIDTH_BOLD : POLYLINE_WIDTH_THIN);
        }
    }

    /** Returns true when the tap was on a traced route, which then becomes the current one. */
    public boolean onMapClicked(LatLng latLng) {
        // 156543.03392 is the Web Mercator ground resolution in metres per pixel at zoom 0 on the
        // equator; it scales with the cosine of the latitude and halves with each zoom level. At
        // zoom 15 on the equator one pixel is about 4.78 m, so a tap within about 191 m counts; at
        // latitude 50 the limit is about 123 m.
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(latLng.latitude))
                / Math.pow(2, mMap.getCameraPosition().zoom);
        float nearest = (float) (ROUTE_TAP_PIXELS * metresPerPixel);
        Route tapped = null;
        // nearest shrinks to each closer route, so the route closest to the tap within the limit
        // wins; on a tie the later route wins.
        for (Route route : mTracedRoutes) {
            // The distance is measured to the point GeoHelper gives for the tap on that route's
            // points.
            float distance = getDistance(latLng, mGeoHelper.getFixedPosition(route.points, latLng));
            if (distance <= nearest) {
                nearest = distance;
                tapped = route;
            }
        }
        if (tapped == null) {
            return false;
        }
        selectRoute(tapped);
        return true;
    }

    public String getCurrentPolyline() {
        // Needs a current route. For a line built from points, this is whatever encoded text was
        // passed with them.
        return mCurrentRoute.encoded;
    }

    public String getRoutePolyline() {
        return getCurrentPolyline();
    }

    public void removeAlternativeRoutes() {
        // Iterates over a copy, since removing from the list it walks would throw
        // ConcurrentModificationException.
        for (Route route : new ArrayList<>(mTracedRoutes)) {
            if (route != mCurrentRoute) {
                route.polyline.remove();
                mTracedRoutes.remove(route);
            }
        }
    }

    private void removeTracedRoutes() {
        for (Route route : mTracedRoutes) {
            route.polyline.remove();
        }
        mTracedRoutes.clear();
        mCurrentRoute = null;
    }

    /** Removes the routes, the lines built from polylines and the markers of traced routes. */
    public void clearRoutes() {
        // Anchor, passenger and temporary markers are not touched, and mRouteStart and mRouteEnd
        // are kept.
        removeTracedRoutes();
        for (Polyline polyline : mBuiltPolylines) {
            polyline.remove();
        }
        mBuiltPolylines.clear();
        for (Marker marker : mRouteMarkers) {
            marker.remove();
        }
        mRouteMarkers.clear();
        mWaypoints.clear();
    }

    public Polyline buildPolyline(String encoded, List<LatLng> points, int color, boolean zoomTo) {
        return buildPolyline(encoded, points, color, zoomTo, POLYLINE_WIDTH_BOLD);
    }

    /** Draws a route from its encoded polyline (or the given points), which becomes the current route. */
    public Polyline buildPolyline(String encoded, List<LatLng> points, int color, boolean zoomTo, int width) {
        // Given points win over the encoded text, which is then not decoded.
        List<LatLng> path = points != null ? points : decodePolyline(encoded);
        Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(path).color(color).width(width));
        mBuiltPolylines.add(polyline);
        // Becomes current even over a selected traced route, so movement follows this line from
        // now on.
        mCurrentRoute = new Route(polyline, encoded, path);
        // Building bounds from no points throws, so an empty path leaves the camera where it is.
        if (zoomTo && !path.isEmpty()) {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (LatLng point : path) {
                bounds.include(point);
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING));
        }
        return polyline;
    }

    // Movement along the current route

    private final Runnable mMovementRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once movement is off.
            if (!mMoving) {
                return;
            }
            // Each tick asks the location client for a fix, building the client if needed. With no
            // fix or no current route, the tick only reschedules.
            LatLng position = getLastKnownLocation();
            if (position != null && mCurrentRoute != null) {
                followPosition(mGeoHelper.getFixedPosition(mCurrentRoute.points, position));
            }
            mHandler.postDelayed(this, MOVEMENT_INTERVAL);
        }
    };

    private void followPosition(LatLng position) {
        // The camera centres on the position and keeps the user's zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, mMap.getCameraPosition().zoom));
        // Reported once within 200 m of the passenger marker; setupPassengerMarker or stopMovement
        // re-arms it.
        if (mPassengerMarker != null && !mPassengerNotified
                && getDistance(position, mPassengerMarker.getPosition()) <= APPROACHING_DISTANCE) {
            mPassengerNotified = true;
            notifyApproaching(PASSENGER_APPROACHING, position, mPassengerMarker.getPosition());
        }
        // The destination is the last point of the current route; an empty route has none.
        LatLng end = mCurrentRoute.points.isEmpty() ? null : mCurrentRoute.points.get(mCurrentRoute.points.size() - 1);
        if (end != null && !mDestinationNotified && getDistance(position, end) <= APPROACHING_DISTANCE) {
            mDestinationNotified = true;
            notifyApproaching(DESTINATION_APPROACHING, position, end);
        }
    }

    private void notifyApproaching(int code, LatLng position, LatLng target) {
        if (mCallback != null) {
            // Locale.US keeps a decimal point whatever the device locale. A fix at 50.45, 30.52
            // that is 187.34 m away gives {"lat":50.450000,"lng":30.520000,"distance":187.3}.
            mCallback.onComplete(code, String.format(Locale.US, "{\"lat\":%f,\"lng\":%f,\"distance\":%.1f}",
                    position.latitude, position.longitude, getDistance(position, target)));
        }
    }

    public void startMovement() {
        // Pausing first removes a queued tick, so starting twice never runs two chains at double
        // rate.
        pauseMovement();
        mMoving = true;
        mHandler.post(mMovementRunnable);
    }

    public void pauseMovement() {
        // Pausing keeps the approach flags, so resuming does not repeat reports already made.
        mMoving = false;
        mHandler.removeCallbacks(mMovementRunnable);
    }

    public void stopMovement() {
        pauseMovement();
        // Stopping re-arms both reports for a later start.
        mPassengerNotified = false;
        mDestinationNotified = false;
    }
}
