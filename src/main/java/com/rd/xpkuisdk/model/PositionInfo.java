/*
 * Pairs an index with a point. The index can change later, but the point is fixed at construction.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Point;

public class PositionInfo {

    private int index;

    private Point point;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Point getPoint() {
        return point;
    }

    public PositionInfo(int index, Point point) {
        this.index = index;
        this.point = point;
    }

}
