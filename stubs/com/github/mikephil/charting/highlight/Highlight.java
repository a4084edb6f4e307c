/*
 * Stand-in for MPAndroidChart (not served by the registry here): the entry of a data set that a
 * chart shows highlighted.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    /**
     * The data set and stack indices are dropped here, but the library's Highlight keeps both.
     */
    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
