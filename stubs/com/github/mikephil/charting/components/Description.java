/*
 * Stand-in for MPAndroidChart (not served by the registry here): a chart's description text,
 * which the stand-in PieChart does not draw.
 */
package com.github.mikephil.charting.components;

public class Description {
}
