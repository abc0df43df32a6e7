/*
 * Stand-in for the map reference and book reference services. One plain grid model per street
 * directory (stubs/data/books.txt): a book covers a box of longitude and latitude cut into pages,
 * numbered row by row from the north-west, and each page into lettered columns and numbered rows.
 * A map reference gives the centre of its grid cell, and a longitude and latitude give the book,
 * page and grid of the cell holding them, so each inverts the other.
 */
package services;

import java.util.Locale;

final class Books {

    private Books() {
    }

    /** {"Result":1,"Lon":x,"Lat":y} for the centre of the cell, or Result 0 when there is no such cell. */
    static String mapReference(String bookName, String pageText, String gridText) {
        for (String[] book : StubServer.rows("books.txt")) {
            if (book[0].equalsIgnoreCase(bookName)) {
                try {
                    int page = Integer.parseInt(pageText.trim()) - 1;
                    String grid = gridText.trim().toUpperCase(Locale.ROOT);
                    int column = grid.charAt(0) - 'A';
                    int row = Integer.parseInt(grid.substring(1).trim()) - 1;
                    int across = _int(book, 6);
                    int columns = _int(book, 8);
                    int rows = _int(book, 9);
                    if (page < 0 || page >= across * _int(book, 7) || column < 0 || column >= columns || row < 0 || row >= rows) {
                        break;
                    }
                    double x = (page % across) * columns + column + 0.5;
                    double y = (page / across) * rows + row + 0.5;
                    return String.format(Locale.ROOT, "{\"Result\":1,\"Lon\":%.6f,\"Lat\":%.6f}",
                            _west(book) + x * _cellWidth(book), _north(book) - y * _cellHeight(book));
                } catch (RuntimeException notAReference) {
                    break;
                }
            }
        }
        return "{\"Result\":0,\"Lon\":0,\"Lat\":0}";
    }

    /** {"tip","state","book","grid"} of the first book holding the point; the tip says so when none does. */
    static String bookReference(double longitude, double latitude) {
        for (String[] book : StubServer.rows("books.txt")) {
            int x = (int) Math.floor((longitude - _west(book)) / _cellWidth(book));
            int y = (int) Math.floor((_north(book) - latitude) / _cellHeight(book));
            int columns = _int(book, 8);
            int rows = _int(book, 9);
            if (x >= 0 && y >= 0 && x < _int(book, 6) * columns && y < _int(book, 7) * rows) {
                int page = (y / rows) * _int(book, 6) + x / columns + 1;
                String grid = (char) ('A' + x % columns) + String.valueOf(y % rows + 1);
                return "{\"tip\":" + StubServer.json(book[0] + " " + page + " " + grid) + ",\"state\":"
                        + StubServer.json(book[1]) + ",\"book\":" + StubServer.json(book[0]) + ",\"grid\":"
                        + StubServer.json(grid) + "}";
            }
        }
        return "{\"tip\":\"Outside every street directory\",\"state\":\"\",\"book\":\"\",\"grid\":\"\"}";
    }

    private static int _int(String[] book, int field) {
        return Integer.parseInt(book[field]);
    }

    private static double _west(String[] book) {
        return Double.parseDouble(book[2]);
    }

    private static double _north(String[] book) {
        return Double.parseDouble(book[3]);
    }

    private static double _cellWidth(String[] book) {
        return (Double.parseDouble(book[4]) - _west(book)) / (_int(book, 6) * _int(book, 8));
    }

    private static double _cellHeight(String[] book) {
        return (_north(book) - Double.parseDouble(book[5])) / (_int(book, 7) * _int(book, 9));
    }
}
