/*
 * Stand-in for every network service the app calls (tile server, location search, map and book
 * reference, amenities, Google's Directions and Geocoding APIs, street-view data and images). It
 * is an HTTP server on 127.0.0.1 that the app reaches as its proxy (http.proxyHost and
 * http.proxyPort), so it sees each request's absolute URL and dispatches on host and path.
 * Answers are computed from the request and the data files in stubs/data.
 */
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {

    private static HttpServer _server = null;

    private StubServer() {
    }

    /** Starts the services on the proxy port once; a server already listening there is kept. */
    public static synchronized void start() throws IOException {
        if (_server != null) {
            return;
        }
        try {
            _server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 50);
        } catch (BindException alreadyServing) {
            return;
        }
        _server.createContext("/", StubServer::_handle);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
    }

    private static void _handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String where = uri.getHost() + uri.getPath();
            Map<String, String> query = _query(uri.getRawQuery());
            if (where.equals("m0.tiles.example/wsgi/sdtile/gettile")) {
                _send(exchange, "image/png", _tile(query));
            } else if (where.equals("api.mapservice.example/sdsearch.php")) {
                _send(exchange, "text/xml", Places.search(query.get("q"), Integer.parseInt(query.get("pi")),
                        Integer.parseInt(query.get("ps"))));
            } else if (where.equals("www.mapservice.example/sd3/ws/search_by_mapref.php")) {
                _send(exchange, "application/json", Books.mapReference(query.get("book"), query.get("page"), query.get("grid")));
            } else if (where.equals("m0.mapservice.example/wsgi/sdmap/bookref")) {
                _send(exchange, "text/javascript", query.get("jsoncallback") + "(" + Books.bookReference(
                        Double.parseDouble(query.get("lon")), Double.parseDouble(query.get("lat"))) + ")");
            } else if (where.equals("www.mapservice.example/sd3/ws/amenity.php")) {
                _send(exchange, "application/json", Amenities.answer(query));
            } else if (where.equals("maps.googleapis.com/maps/api/directions/json")) {
                // Only origin and destination are read; Google's Directions API answers
                // REQUEST_DENIED to a request without a valid key, but this stub ignores the key
                // and every other parameter.
                _send(exchange, "application/json", Places.directions(query.get("origin"), query.get("destination")));
            } else if (where.equals("maps.googleapis.com/maps/api/geocode/xml")) {
                // Only address is read; Google's Geocoding API also requires a valid key and
                // answers REQUEST_DENIED without one, while this stub accepts the request whatever
                // key it carries.
                _send(exchange, "text/xml", Places.geocode(query.get("address")));
            } else if (where.equals("streetview.example/service/fetchdata.php")) {
                _send(exchange, "text/xml", StreetView.data(query.get("id")));
            } else if (uri.getPath().startsWith("/streetview/")) {
                _send(exchange, "image/jpeg", StreetView.image(uri.getPath()));
            } else {
                _fail(exchange, 404);
            }
        } catch (RuntimeException e) {
            _fail(exchange, 400);
        }
    }

    /** A tile of the level's part size (200 px, 300 at level 15, 400 at 16), labelled with level, row and column. */
    private static byte[] _tile(Map<String, String> query) throws IOException {
        int level = Integer.parseInt(query.get("l"));
        int row = Integer.parseInt(query.get("r"));
        int column = Integer.parseInt(query.get("c"));
        if (level < 1 || level > 16 || row < 1 || column < 1) {
            throw new IllegalArgumentException("No such tile");
        }
        int size = level == 16 ? 400 : level == 15 ? 300 : 200;
        Color background = (row + column) % 2 == 0 ? new Color(236, 232, 214) : new Color(222, 232, 212);
        return picture(size, size, background, "L" + level + " R" + row + " C" + column, "png", false);
    }

    /** A plain picture with a border and a centred label, mirrored for a client that mirrors it back. */
    static byte[] picture(int width, int height, Color background, String label, String format, boolean mirrored)
            throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(18, width / 10))));
        FontMetrics metrics = g.getFontMetrics();
        if (mirrored) {
            g.translate(width, 0);
            g.scale(-1, 1);
        }
        g.drawString(label, (width - metrics.stringWidth(label)) / 2, (height + metrics.getAscent()) / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Reads a data file of stubs/data as rows of '|'-separated fields, leaving out comments. */
    static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "data", file), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Great-circle distance in kilometres. */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> _query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void _send(HttpExchange exchange, String type, String body) throws IOException {
        _send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void _send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void _fail(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
