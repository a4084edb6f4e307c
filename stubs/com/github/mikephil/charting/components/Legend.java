/*
 * Stand-in for MPAndroidChart (not served by the registry here): a chart's legend, which the
 * stand-in PieChart does not draw; it only keeps whether it is enabled.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
