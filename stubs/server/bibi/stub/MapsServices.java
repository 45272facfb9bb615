// Part of the BiBi stub server (see BibiStubServer): stands in for Google's web services
// (geocoding both ways, place autocomplete, place details, nearby search and directions). Replies
// are computed from a data file of Lviv places; a road network is not rebuilt, so a route is a path
// through the given points.
package bibi.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers Maps web-service queries from place objects loaded once by load: answer sends each
 * request path to a handler that builds a Google-style JSON reply, and directions draws straight,
 * evenly cut legs between the given stops instead of following streets as Google does.
 */
public class MapsServices {
    private static final double STEP_METRES = 50;
    private static final double SPEED_METRES_PER_SECOND = 30 / 3.6;
    private static final int MAX_PREDICTIONS = 5;

    private final List<JsonObject> places = new ArrayList<>();

    public static MapsServices load(String file) throws IOException {
        MapsServices services = new MapsServices();
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        for (JsonElement place : new JsonParser().parse(text).getAsJsonArray()) {
            services.places.add(place.getAsJsonObject());
        }
        return services;
    }

    String answer(String service, Map<String, String> q) {
        switch (service) {
            case "geocode/json":
                return q.containsKey("latlng") ? reverseGeocode(latLng(q.get("latlng"))) : geocode(q.get("address"));
            case "place/autocomplete/json":
                return autocomplete(q.get("input"));
            case "place/details/json":
                return details(q.get("reference"));
            case "place/nearbysearch/json":
                return nearby(latLng(q.get("location")), Double.parseDouble(q.get("radius")), q.get("types"));
            case "directions/json":
                return directions(q);
        }
        return status("INVALID_REQUEST").toString();
    }

    private String geocode(String address) {
        String wanted = address == null ? "" : address.toLowerCase(Locale.ROOT).trim();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) {
            String name = text(place, "name").toLowerCase(Locale.ROOT);
            String full = text(place, "address").toLowerCase(Locale.ROOT);
            if (!wanted.isEmpty() && (name.contains(wanted) || full.contains(wanted) || wanted.contains(name))) {
                found.add(place);
            }
        }
        // The place named first in the query comes first.
        found.sort(Comparator.comparingInt(place -> wanted.indexOf(text(place, "name").toLowerCase(Locale.ROOT))));
        JsonArray results = new JsonArray();
        for (JsonObject place : found) {
            results.add(geocodingResult(place));
        }
        return withResults(results);
    }

    private String reverseGeocode(double[] point) {
        JsonObject nearest = null;
        for (JsonObject place : places) {
            if (nearest == null || Polylines.distance(point, at(place)) < Polylines.distance(point, at(nearest))) {
                nearest = place;
            }
        }
        JsonArray results = new JsonArray();
        if (nearest != null) {
            results.add(geocodingResult(nearest));
        }
        return withResults(results);
    }

    private String autocomplete(String input) {
        String wanted = input == null ? "" : input.toLowerCase(Locale.ROOT).trim();
        JsonArray predictions = new JsonArray();
        for (int i = 0; i < places.size() && predictions.size() < MAX_PREDICTIONS; i++) {
            JsonObject place = places.get(i);
            if (!wanted.isEmpty() && text(place, "name").toLowerCase(Locale.ROOT).contains(wanted)) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", text(place, "name") + ", " + text(place, "address"));
                prediction.addProperty("reference", "place-" + i);
                predictions.add(prediction);
            }
        }
        JsonObject reply = status(predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        reply.add("predictions", predictions);
        return reply.toString();
    }

    private String details(String reference) {
        // References here are only "place-" plus an index into the loaded list, the form
        // autocomplete hands out, not the opaque tokens Google issues.
        int index = reference != null && reference.startsWith("place-") ? Integer.parseInt(reference.substring(6)) : -1;
        if (index < 0 || index >= places.size()) {
            return status("NOT_FOUND").toString();
        }
        JsonObject reply = status("OK");
        reply.add("result", geocodingResult(places.get(index)));
        return reply.toString();
    }

    private String nearby(double[] centre, double radius, String type) {
        JsonArray results = new JsonArray();
        for (JsonObject place : places) {
            boolean typed = type == null || place.getAsJsonArray("types").contains(new JsonParser().parse(type));
            if (typed && Polylines.distance(centre, at(place)) <= radius) {
                JsonObject result = new JsonObject();
                result.addProperty("name", text(place, "name"));
                result.add("geometry", geometry(at(place)));
                result.add("types", place.get("types"));
                results.add(result);
            }
        }
        return withResults(results);
    }

    private String directions(Map<String, String> q) {
        List<double[]> stops = new ArrayList<>();
        stops.add(latLng(q.get("origin")));
        String waypoints = q.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String waypoint : waypoints.split("\\|")) {
                stops.add(latLng(waypoint.replace("via:", "")));
            }
        }
        stops.add(latLng(q.get("destination")));
        JsonArray routes = new JsonArray();
        routes.add(route(stops));
        if ("true".equals(q.get("alternatives"))) {
            // A detour through a point beside the middle of the first leg: longer than the direct path.
            double[] a = stops.get(0);
            double[] b = stops.get(1);
            double[] detour = {(a[0] + b[0]) / 2 - (b[1] - a[1]) * 0.3, (a[1] + b[1]) / 2 + (b[0] - a[0]) * 0.3};
            List<double[]> longer = new ArrayList<>(stops);
            longer.add(1, detour);
            JsonObject alternative = route(longer);
            alternative.addProperty("summary", "alternative");
            routes.add(alternative);
        }
        JsonObject reply = status("OK");
        reply.add("routes", routes);
        return reply.toString();
    }

    private JsonObject route(List<double[]> stops) {
        List<double[]> path = new ArrayList<>();
        JsonArray legs = new JsonArray();
        for (int i = 0; i + 1 < stops.size(); i++) {
            // Each leg is a straight line cut into steps of at most 50 m, so the overview polyline
            // never follows streets as Google's routes do.
            List<double[]> leg = densify(stops.get(i), stops.get(i + 1));
            if (!path.isEmpty()) {
                leg.remove(0);
            }
            path.addAll(leg);
            double metres = Polylines.distance(stops.get(i), stops.get(i + 1));
            JsonObject legJson = new JsonObject();
            legJson.add("distance", value(Math.round(metres), String.format(Locale.ROOT, "%.1f km", metres / 1000)));
            // Duration assumes a steady 30 km/h over the straight-line distance, ignoring roads
            // and traffic unlike Google; for example 1000 m gives round(120) = 120 s, shown as "2
            // min".
            long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
            legJson.add("duration", value(seconds, (seconds + 59) / 60 + " min"));
            legJson.add("start_location", location(stops.get(i)));
            legJson.add("end_location", location(stops.get(i + 1)));
            legs.add(legJson);
        }
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", Polylines.encode(path));
        route.add("overview_polyline", overview);
        route.addProperty("summary", "direct");
        return route;
    }

    private static List<double[]> densify(double[] from, double[] to) {
        int parts = Math.max(1, (int) Math.ceil(Polylines.distance(from, to) / STEP_METRES));
        List<double[]> points = new ArrayList<>();
        for (int k = 0; k <= parts; k++) {
            double t = (double) k / parts;
            points.add(new double[]{from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t});
        }
        return points;
    }

    private static JsonObject geocodingResult(JsonObject place) {
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", text(place, "address"));
        result.addProperty("name", text(place, "name"));
        result.add("geometry", geometry(at(place)));
        result.add("types", place.get("types"));
        return result;
    }

    private static JsonObject geometry(double[] point) {
        JsonObject geometry = new JsonObject();
        geometry.add("location", location(point));
        // Every result here is marked APPROXIMATE with a fixed viewport of ±0.002° latitude and
        // ±0.003° longitude, whereas Google sets both for each result.
        geometry.addProperty("location_type", "APPROXIMATE");
        JsonObject viewport = new JsonObject();
        viewport.add("northeast", location(new double[]{point[0] + 0.002, point[1] + 0.003}));
        viewport.add("southwest", location(new double[]{point[0] - 0.002, point[1] - 0.003}));
        geometry.add("viewport", viewport);
        return geometry;
    }

    private static JsonObject location(double[] point) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", point[0]);
        location.addProperty("lng", point[1]);
        return location;
    }

    private static JsonObject value(long value, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("text", text);
        json.addProperty("value", value);
        return json;
    }

    private static String withResults(JsonArray results) {
        JsonObject reply = status(results.size() == 0 ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        return reply.toString();
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static double[] at(JsonObject place) {
        return new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
    }

    private static double[] latLng(String text) {
        return Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    private static String text(JsonObject object, String key) {
        return object.get(key).getAsString();
    }
}
