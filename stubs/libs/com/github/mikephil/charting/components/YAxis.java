// Stand-in for MPAndroidChart's YAxis: the vertical axis, with 10% space above the data and the zero line and top label switches.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    protected boolean mDrawZeroLine = false;
    protected boolean mDrawTopYLabelEntry = true;
    protected float mSpacePercentTop = 10f;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() { return mAxisDependency; }

    public void setDrawZeroLine(boolean enabled) { mDrawZeroLine = enabled; }

    public boolean isDrawZeroLineEnabled() { return mDrawZeroLine; }

    public void setDrawTopYLabelEntry(boolean enabled) { mDrawTopYLabelEntry = enabled; }

    public boolean isDrawTopYLabelEntryEnabled() { return mDrawTopYLabelEntry; }

    @Override
    public void calculate(float dataMin, float dataMax) {
        // Top space only; the library also leaves 10% of the range below the data by default.
        mSpaceMax = Math.abs(dataMax - dataMin) / 100f * mSpacePercentTop;
        super.calculate(dataMin, dataMax);
    }
}
