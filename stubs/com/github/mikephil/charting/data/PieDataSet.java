/*
 * Stand-in for MPAndroidChart (not served by the registry here): the slices of a pie chart with
 * their colours and the gap drawn between them.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final List<Integer> colors = new ArrayList<>();
    private float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** The colours are resource ids, resolved to colour values with the given context. */
    public void setColors(int[] colorIds, Context context) {
        colors.clear();
        for (int id : colorIds) {
            colors.add(context.getResources().getColor(id, context.getTheme()));
        }
    }

    public List<Integer> getColors() {
        return colors;
    }

    /** This stand-in draws no value labels, so there is nothing to switch. */
    public void setDrawValues(boolean drawValues) {
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /**
     * Kept as given here. The library clamps it to 0 to 20 dp and converts it to pixels.
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }
}
