// Stand-in for MPAndroidChart's BarDataSet: a DataSet of BarEntry drawn as bars.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<? extends BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
