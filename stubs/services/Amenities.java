/*
 * Stand-in for the amenity service: the categories, and the amenities of a category within a
 * radius (km) of a point, nearest first, from stubs/data/amenities.txt.
 */
package services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Amenities {

    private Amenities() {
    }

    static String answer(Map<String, String> query) {
        List<String[]> rows = StubServer.rows("amenities.txt");
        StringBuilder json = new StringBuilder("[");
        if (query.get("cat").equals("all")) {
            for (String[] row : rows) {
                if (row[0].equals("category")) {
                    json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(row[1])
                            .append(",\"name\":").append(StubServer.json(row[2])).append("}");
                }
            }
            return json.append("]").toString();
        }
        double longitude = Double.parseDouble(query.get("lon"));
        double latitude = Double.parseDouble(query.get("lat"));
        double radius = Double.parseDouble(query.get("rad"));
        String category = null;
        List<Object[]> found = new ArrayList<Object[]>();
        for (String[] row : rows) {
            if (row[0].equals("category")) {
                if (row[1].equals(query.get("cat"))) {
                    category = row[2];
                }
            } else if (row[0].equals(query.get("cat"))) {
                double distance = StubServer.distance(longitude, latitude, Double.parseDouble(row[10]), Double.parseDouble(row[11]));
                if (distance <= radius) {
                    found.add(new Object[] { row, distance });
                }
            }
        }
        found.sort(Comparator.comparingDouble(amenity -> (Double) amenity[1]));
        String[] keys = { "id", "name", "address", "state", "phone", "fax", "email", "website", "additional_info" };
        for (Object[] amenity : found) {
            String[] row = (String[]) amenity[0];
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(row[1]);
            for (int key = 1; key < keys.length; key++) {
                json.append(",\"").append(keys[key]).append("\":").append(StubServer.json(row[key + 1]));
            }
            json.append(",\"category\":").append(StubServer.json(category)).append(",\"longitude\":").append(row[10])
                    .append(",\"latitude\":").append(row[11])
                    .append(String.format(Locale.ROOT, ",\"distance\":%.3f}", (Double) amenity[1]));
        }
        return json.append("]").toString();
    }
}
