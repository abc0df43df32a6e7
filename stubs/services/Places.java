/*
 * Stand-in for the location search service and for Google's Directions and Geocoding APIs,
 * answered from the known places in stubs/data/places.txt. Directions are a straight line cut
 * into steps, with Google's encoded polylines; geocoding gives the nearest place's address.
 */
package services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Places {

    /** Kilometres per hour of the plain speed that durations assume. */
    private static final double SPEED = 50;

    private static final int STEPS = 3;

    private Places() {
    }

    /** The places (place, address, longitude, latitude) whose place and address hold every word of the text. */
    private static List<String[]> _matches(String text) {
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}]+");
        List<String[]> matches = new ArrayList<String[]>();
        for (String[] place : StubServer.rows("places.txt")) {
            String haystack = (place[0] + " " + place[1]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all && !text.trim().isEmpty()) {
                matches.add(place);
            }
        }
        return matches;
    }

    /** Page pageIndex (1-based) of pageSize results for the query, with the total of matches. */
    static String search(String query, int pageIndex, int pageSize) {
        List<String[]> matches = _matches(query);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><search>");
        xml.append("<total>").append(matches.size()).append("</total><flag>0</flag><comment></comment><results>");
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(matches.size(), pageIndex * pageSize); i++) {
            String[] place = matches.get(i);
            xml.append("<result><address>").append(StubServer.xml(place[1])).append("</address><place>")
                    .append(StubServer.xml(place[0])).append("</place><longitude>").append(place[2])
                    .append("</longitude><latitude>").append(place[3]).append("</latitude></result>");
        }
        return xml.append("</results></search>").toString();
    }

    /** The formatted address of the place nearest to "LATITUDE LONGITUDE". */
    static String geocode(String address) {
        // Reads the address as latitude and longitude and answers OK with one formatted_address,
        // that of the nearest known place however far off; Google's Geocoding API resolves real
        // addresses and can give several results or ZERO_RESULTS.
        String[] latLng = address.trim().split("\\s+");
        double lat = Double.parseDouble(latLng[0]);
        double lng = Double.parseDouble(latLng[1]);
        String[] nearest = null;
        for (String[] place : StubServer.rows("places.txt")) {
            if (nearest == null || _distance(place, lng, lat) < _distance(nearest, lng, lat)) {
                nearest = place;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>OK</status><result><formatted_address>"
                + StubServer.xml(nearest[1] + ", Australia") + "</formatted_address></result></GeocodeResponse>";
    }

    private static double _distance(String[] place, double lng, double lat) {
        return StubServer.distance(Double.parseDouble(place[2]), Double.parseDouble(place[3]), lng, lat);
    }

    /** {longitude, latitude} of "lat,lng" or of the first known place that the text (or geocode's address) names; null if none. */
    private static double[] _locate(String text) {
        if (text.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
            String[] latLng = text.split(",");
            return new double[] { Double.parseDouble(latLng[1].trim()), Double.parseDouble(latLng[0].trim()) };
        }
        List<String[]> matches = _matches(text.replaceFirst(", Australia$", ""));
        return matches.isEmpty() ? null
                : new double[] { Double.parseDouble(matches.get(0)[2]), Double.parseDouble(matches.get(0)[3]) };
    }

    /** A straight route from origin to destination in STEPS steps, or NOT_FOUND for an unknown place. */
    static String directions(String originText, String destinationText) {
        double[] origin = _locate(originText);
        double[] destination = _locate(destinationText);
        if (origin == null || destination == null) {
            return "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
        }
        // Google's Directions API follows roads. Here each of the three steps is an equal third of
        // the straight line, with distances and durations given only as text and durations taken
        // from a fixed 50 km/h. Google gives both text and value.
        double total = StubServer.distance(origin[0], origin[1], destination[0], destination[1]);
        String heading = _heading(origin, destination);
        StringBuilder steps = new StringBuilder();
        for (int step = 0; step < STEPS; step++) {
            double[] start = _along(origin, destination, (double) step / STEPS);
            double[] middle = _along(origin, destination, (step + 0.5) / STEPS);
            double[] end = _along(origin, destination, (double) (step + 1) / STEPS);
            String instruction = step == 0 ? "Head <b>" + heading + "</b>"
                    : step == STEPS - 1 ? "Continue <b>" + heading + "</b> to your destination"
                    : "Continue <b>" + heading + "</b>";
            steps.append(step == 0 ? "" : ",").append("{\"html_instructions\":").append(StubServer.json(instruction))
                    .append(",\"distance\":{\"text\":\"").append(_kilometres(total / STEPS))
                    .append("\"},\"duration\":{\"text\":\"").append(_minutes(total / STEPS))
                    .append("\"},\"start_location\":").append(_location(start))
                    .append(",\"end_location\":").append(_location(end))
                    .append(",\"polyline\":{\"points\":").append(StubServer.json(_encode(start, middle, end)))
                    .append("}}");
        }
        return "{\"status\":\"OK\",\"routes\":[{\"copyrights\":\"Route data: stand-in directions service\","
                + "\"legs\":[{\"duration\":{\"text\":\"" + _minutes(total) + "\"},\"distance\":{\"text\":\""
                + _kilometres(total) + "\"},\"steps\":[" + steps + "]}]}]}";
    }

    private static double[] _along(double[] from, double[] to, double fraction) {
        return new double[] { from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction };
    }

    private static String _location(double[] point) {
        return String.format(Locale.ROOT, "{\"lat\":%.5f,\"lng\":%.5f}", point[1], point[0]);
    }

    private static String _heading(double[] from, double[] to) {
        String[] names = { "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west" };
        double bearing = Math.toDegrees(Math.atan2(to[0] - from[0], to[1] - from[1]));
        return names[(int) Math.round((bearing + 360) / 45) % 8];
    }

    private static String _kilometres(double km) {
        return String.format(Locale.ROOT, "%.1f km", km);
    }

    private static String _minutes(double km) {
        long minutes = Math.max(1, Math.round(km / SPEED * 60));
        return minutes < 60 ? minutes + " mins" : (minutes / 60) + " hours " + (minutes % 60) + " mins";
    }

    /** Google's encoded polyline: latitude and longitude deltas in 1e-5 degrees, five bits a character. */
    private static String _encode(double[]... points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[1] * 1e5);
            long lng = Math.round(point[0] * 1e5);
            _encodeValue(lat - lastLat, encoded);
            _encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void _encodeValue(long value, StringBuilder encoded) {
        long bits = value < 0 ? ~(value << 1) : value << 1;
        while (bits >= 0x20) {
            encoded.append((char) ((0x20 | (bits & 0x1f)) + 63));
            bits >>= 5;
        }
        encoded.append((char) (bits + 63));
    }
}
