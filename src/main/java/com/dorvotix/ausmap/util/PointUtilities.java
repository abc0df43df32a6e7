package com.dorvotix.ausmap.util;

import com.dorvotix.ausmap.manager.MapDataManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.model.MapData;

public final class PointUtilities {

    public static double[] pixelToLonglat(float x, float y, int level) {

        double[] location = new double[2];

        // get MapData
        MapDataManager manager = MapDataManager.getInstance();
        MapData data = manager.getMapDataByLevel(level);

        // Pixels per degree, since the width spans 55.02166356938001 degrees of longitude. A width
        // near 5502 gives about 100, so x 100 maps to about 107.72.
        double pixelsPerDegree = data.getWidth() / (55.02166356938001);
        location[0] = x / pixelsPerDegree + MapManager.MIN_VERTEX_X;
        // Latitude falls as y grows downward, using the same scale as longitude.
        location[1] = -y / pixelsPerDegree + MapManager.MIN_VERTEX_Y;

        return location;
    }

    public static float[] longlatToPixel(double longitude, double latitude, int level) {

        float[] pixel = new float[2];

        // get MapData
        MapDataManager manager = MapDataManager.getInstance();
        MapData data = manager.getMapDataByLevel(level);

        // Inverse of pixelToLonglat, so the span and origin constants must match it.
        double pixelsPerDegree = data.getWidth() / (55.02166356938001);
        pixel[0] = (float)((longitude - MapManager.MIN_VERTEX_X) * pixelsPerDegree);
        pixel[1] = (float)((MapManager.MIN_VERTEX_Y - latitude) * pixelsPerDegree);

        return pixel;
    }

    public static int[] pixelToRowCol(float x, float y, int level) {

        int[] rowColumn = new int[2];

        // get MapData
        MapDataManager manager = MapDataManager.getInstance();
        MapData data = manager.getMapDataByLevel(level);

        // Index 0, the row, comes from y and index 1, the column, from x, both 1-based. For
        // example, y 600 with part height 256 gives row 3.
        rowColumn[0] = (int)((double)y / data.getPartHeight()) + 1;
        rowColumn[1] = (int)((double)x / data.getPartWidth()) + 1;

        return rowColumn;
    }

    public static double distanceBetweenTwoPoints(double argStartLon,
                                                  double argStartLat, double argDestLon, double argDestLat){
        argStartLon = Math.toRadians(argStartLon);
        argStartLat = Math.toRadians(argStartLat);
        argDestLon = Math.toRadians(argDestLon);
        argDestLat = Math.toRadians(argDestLat);
        // Spherical law of cosines, giving kilometres. Rounding can take the cosine of a zero or
        // tiny distance just above 1, where acos gives NaN, so it is held at 1.
        double distance = Math.acos(Math.min(1, Math.sin(argStartLat)*Math.sin(argDestLat)
                +Math.cos(argStartLat)*Math.cos(argDestLat)*Math.cos(argStartLon-argDestLon)))
                *6371.0;
        return distance;
    }

    public static float convertRadiusToPixel(double latitude, float radius, int level) {
        // Radius of the Earth in kilometers
        double R = 6371;

        // Convert degrees to radians; both points lie on the same latitude, spanning the map's longitude range
        double lat1 = latitude;
        double lat2 = latitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(55.02166356938001);

        // Haversine formula
        double a = Math.pow(Math.sin(dLat/2), 2) +
                Math.pow(Math.cos(Math.toRadians(lat1)), 2) * Math.pow(Math.sin(dLon/2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        // Distance in meters
        double distance = R*c*1000;

        // the ratio of distance and pixel
        double ratio = distance / MapDataManager.getInstance().getMapDataByLevel(level).getWidth();

        return (float) (radius / ratio);
    }
}
