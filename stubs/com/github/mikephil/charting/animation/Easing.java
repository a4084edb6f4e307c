/*
 * Stand-in for MPAndroidChart (not served by the registry here): the easing names that
 * fragments.StorageFragment passes to PieChart.animateXY.
 */
package com.github.mikephil.charting.animation;

public enum Easing {
    EaseOutBounce
}
