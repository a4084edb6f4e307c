/*
 * Stand-in for MPAndroidChart's PieChart (not served by the registry here), with the members that
 * fragments.StorageFragment calls. A plain renderer: it keeps its data and draws each slice as an
 * arc in its colour, the highlighted slice a little larger, with the centre hole cut out. It draws
 * no labels, legend or description and does not animate.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private PieData data;
    private Highlight[] highlights = new Highlight[0];
    private float holeRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drawn at once: this stand-in does not animate. */
    public void animateXY(int durationX, int durationY, Easing easing) {
    }

    /**
     * The library's chart treats null as clearing all highlights. Here it is stored, and onDraw
     * then throws.
     */
    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    /** This stand-in draws no entry labels. */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /** Radius of the centre hole, in percent of the chart's radius. */
    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    /** This stand-in draws no transparent circle around the hole. */
    public void setTransparentCircleRadius(float percent) {
    }

    public Legend getLegend() {
        return legend;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        if (total <= 0) return;

        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float start = -90f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f;
            float r = isHighlighted(i) ? radius / 0.9f : radius;
            paint.setColor(set.getColors().isEmpty() ? Color.GRAY : set.getColors().get(i % set.getColors().size()));
            // The slice space is taken here as degrees cut from each slice. The library draws a
            // gap of that width between slices.
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start,
                    Math.max(0f, sweep - set.getSliceSpace()), true, paint);
            start += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
    }

    private boolean isHighlighted(int index) {
        for (Highlight h : highlights) {
            if ((int) h.getX() == index) return true;
        }
        return false;
    }
}
