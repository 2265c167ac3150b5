// Stand-in for MPAndroidChart's AxisBase: range (fixed or from the data), label positions, grid and axis line switches.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected int mLabelCount = 6;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    public float mAxisRange = 0f;
    public float[] mEntries = new float[0];
    protected float mSpaceMin = 0f;
    protected float mSpaceMax = 0f;

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }

    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }

    /**
     * Null until one is set; the library's getter creates a default formatter instead.
     */
    public ValueFormatter getValueFormatter() { return mAxisValueFormatter; }

    public void setValueFormatter(ValueFormatter f) { mAxisValueFormatter = f; }

    public float getAxisMinimum() { return mAxisMinimum; }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - min);
    }

    public float getAxisMaximum() { return mAxisMaximum; }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }

    public void resetAxisMaximum() { mCustomAxisMax = false; }

    /** Sets the range from the data's min and max, keeping a fixed minimum or maximum, then places the labels. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : (dataMin - mSpaceMin);
        float max = mCustomAxisMax ? mAxisMaximum : (dataMax + mSpaceMax);
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            if (!mCustomAxisMin) min = min - 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
        computeAxisValues();
    }

    /** Labels every "nice" interval (1, 2 or 5 times a power of ten) so that about mLabelCount labels fit. */
    protected void computeAxisValues() {
        double raw = mAxisRange / Math.max(1, mLabelCount - 1);
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
            mEntries = new float[0];
            return;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        double interval = (r >= 5 ? 5 : r >= 2 ? 2 : 1) * mag;
        double first = Math.ceil(mAxisMinimum / interval) * interval;
        int n = 0;
        for (double v = first; v <= mAxisMaximum + interval * 1e-6; v += interval) n++;
        mEntries = new float[n];
        for (int i = 0; i < n; i++) mEntries[i] = (float) (first + i * interval);
    }

    public String getFormattedLabel(int index) {
        float value = mEntries[index];
        return mAxisValueFormatter != null ? mAxisValueFormatter.getFormattedValue(value) : String.valueOf(Math.round(value * 100f) / 100f);
    }
}
