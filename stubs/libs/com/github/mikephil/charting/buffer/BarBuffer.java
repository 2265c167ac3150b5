// Stand-in for MPAndroidChart's BarBuffer: turns a data set's entries into left, top, right, bottom value rectangles.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {
    public final float[] buffer;
    protected int index = 0;
    protected float mBarWidth = 1f;
    protected float phaseY = 1f;

    /**
     * dataSetCount and containsStacks are ignored, so stacked entries are never split into one
     * rectangle per value as the library does.
     */
    public BarBuffer(int size, int dataSetCount, boolean containsStacks) {
        buffer = new float[size];
    }

    public void setBarWidth(float barWidth) { mBarWidth = barWidth; }

    /**
     * phaseX is dropped and every entry is fed; the library feeds only entryCount times phaseX
     * entries.
     */
    public void setPhases(float phaseX, float phaseY) { this.phaseY = phaseY; }

    public void reset() { index = 0; }

    public int size() { return buffer.length; }

    protected void addBar(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    /** One bar per entry, centred on x, barWidth wide, from 0 to y. */
    public void feed(IBarDataSet data) {
        reset();
        float half = mBarWidth / 2f;
        for (int i = 0; i < data.getEntryCount(); i++) {
            BarEntry e = data.getEntryForIndex(i);
            float y = e.getY() * phaseY;
            addBar(e.getX() - half, Math.max(y, 0f), e.getX() + half, Math.min(y, 0f));
        }
        reset();
    }
}
