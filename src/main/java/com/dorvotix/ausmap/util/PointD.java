package com.dorvotix.ausmap.util;

/**
 * A point in double precision: x holds the longitude and y the latitude.
 */
public final class PointD {

    public double x;

    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
