/*
 * Stand-in for the street-view data service and image server: a node's init and direction
 * elements from stubs/data/streetview.txt, and each image part or thumbnail as a plain generated
 * picture of the size the app expects, labelled with its photo, level, row and column.
 */
package services;

import java.awt.Color;
import java.io.IOException;

final class StreetView {

    /** Part sizes per level; thumbnails are a quarter of each side. */
    private static final int[] PART_WIDTH = { 600, 900 };
    private static final int[] PART_HEIGHT = { 585, 292 };

    private StreetView() {
    }

    static String data(String id) {
        for (String[] node : StubServer.rows("streetview.txt")) {
            if (node[0].equals(id)) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><init angle=\"")
                        .append(node[2]).append("\" floor=\"0\" entranceAngle=\"").append(node[3])
                        .append("\" bufferDeg=\"0\" status=\"1\" addrID=\"\" specialAngle=\"0\" behaviour=\"0\" isMall=\"0\" isReset=\"0\" photoId=\"")
                        .append(node[1]).append("\" location=\"").append(StubServer.xml(node[4])).append("\"/>");
                for (String link : node[5].split(" ")) {
                    String[] parts = link.split(":");
                    String[] target = _node(parts[0]);
                    xml.append("<direction id=\"").append(parts[0]).append("\" status=\"").append(parts.length > 3 ? parts[3] : "1")
                            .append("\" behaviour=\"0\" entranceAngle=\"0\" verticalAngle=\"0\" angle=\"")
                            .append(parts[1]).append("\" baseAngle=\"").append(parts[2]).append("\" photoId=\"")
                            .append(target[1]).append("\" location=\"").append(StubServer.xml(target[4])).append("\"/>");
                }
                return xml.append("</data>").toString();
            }
        }
        throw new IllegalArgumentException("No such node");
    }

    private static String[] _node(String id) {
        for (String[] node : StubServer.rows("streetview.txt")) {
            if (node[0].equals(id)) {
                return node;
            }
        }
        throw new IllegalArgumentException("No such node");
    }

    /** /streetview/mobile_levelN[_thumbnails]/DATE/COUNTER/ROW/COLUMN.jpg, stored mirrored as the app shows each part flipped. */
    static byte[] image(String path) throws IOException {
        String[] parts = path.split("/");
        String folder = parts[2];
        int level = Integer.parseInt(folder.substring("mobile_level".length(), "mobile_level".length() + 1));
        boolean thumbnail = folder.endsWith("_thumbnails");
        String photo = parts[3] + "_" + parts[4];
        int row = Integer.parseInt(parts[5]);
        int column = Integer.parseInt(parts[6].replace(".jpg", ""));
        int width = PART_WIDTH[level - 1] / (thumbnail ? 4 : 1);
        int height = PART_HEIGHT[level - 1] / (thumbnail ? 4 : 1);
        // A hue per photo counter, so that each node looks different, lighter for thumbnails.
        Color colour = Color.getHSBColor(Integer.parseInt(parts[4]) * 97 % 360 / 360f, 0.35f, thumbnail ? 0.95f : 0.75f);
        return StubServer.picture(width, height, colour, photo + " L" + level + " R" + row + " C" + column, "jpg", true);
    }
}
