// Stand-in for MPAndroidChart's BarLineChartBase: x axis and left/right y axes, their labels, grid and lines, then the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.Transformer;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected boolean mDrawGridBackground = false;
    /**
     * These scale flags are only stored: this stub has no zoom gestures, while the library pinch-
     * and double-tap-zooms along each enabled direction.
     */
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    // Set in init(), which the Chart constructor calls before these fields' initializers would run.
    protected Paint mGridBackgroundPaint;
    protected Paint mAxisPaint;
    protected Paint mLinePaint;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mGridBackgroundPaint = new Paint();
        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(1f);
    }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    /**
     * Takes no axis and always gives the left transformer; the library's getTransformer takes an
     * AxisDependency and keeps one per axis.
     */
    public Transformer getTransformer() { return mLeftAxisTransformer; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public boolean isScaleXEnabled() { return mScaleXEnabled; }

    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }

    public boolean isScaleYEnabled() { return mScaleYEnabled; }

    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }

    /** Computes the axis ranges from the data, then redraws. */
    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        if (mRenderer != null) mRenderer.initBuffers();
        calcMinMax();
        invalidate();
    }

    protected void calcMinMax() {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    private float maxLabelWidth(YAxis axis) {
        float w = 0f;
        for (int i = 0; i < axis.mEntries.length; i++) w = Math.max(w, mAxisPaint.measureText(axis.getFormattedLabel(i)));
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) return;
        mAxisPaint.setTextSize(mXAxis.getTextSize());
        float labelHeight = mAxisPaint.getFontSpacing();
        float pad = labelHeight / 2f;
        float left = getPaddingLeft(), top = getPaddingTop() + (mAxisLeft.isEnabled() ? pad : 0f);
        float right = getPaddingRight(), bottom = getPaddingBottom();
        if (mAxisLeft.isEnabled()) left += maxLabelWidth(mAxisLeft) + pad;
        if (mAxisRight.isEnabled()) right += maxLabelWidth(mAxisRight) + pad;
        // As the library: at least 15 dp each side, room for the x labels centred on the first and last bars.
        float minOffset = 15f * getResources().getDisplayMetrics().density;
        left = Math.max(left, minOffset); right = Math.max(right, minOffset);
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) top += labelHeight + pad; else bottom += labelHeight + pad;
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);

        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        drawXAxis(canvas, pad);
        // Only the left axis is drawn; an enabled right axis only widens the right offset, while
        // the library also draws its labels, grid lines and axis line.
        drawYAxis(canvas, mAxisLeft, pad);
        if (mRenderer != null) mRenderer.drawData(canvas);
        super.onDraw(canvas);
    }

    private void drawXAxis(Canvas canvas, float pad) {
        if (!mXAxis.isEnabled()) return;
        float[] pts = new float[2];
        // Every position but TOP, BOTH_SIDED and the inside ones included, is drawn as BOTTOM
        // here; the library puts those labels on both sides or inside the content.
        boolean atTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float lineY = atTop ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
        if (mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(mViewPortHandler.contentLeft(), lineY, mViewPortHandler.contentRight(), lineY, mLinePaint);
        mAxisPaint.setColor(mXAxis.getTextColor());
        mAxisPaint.setTextAlign(Paint.Align.CENTER);
        float textY = atTop ? lineY - pad - mAxisPaint.descent() : lineY + pad - mAxisPaint.ascent();
        for (int i = 0; i < mXAxis.mEntries.length; i++) {
            pts[0] = mXAxis.mEntries[i];
            pts[1] = 0f;
            mLeftAxisTransformer.pointValuesToPixel(pts);
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(pts[0], mViewPortHandler.contentTop(), pts[0], mViewPortHandler.contentBottom(), mLinePaint);
            canvas.drawText(mXAxis.getFormattedLabel(i), pts[0], textY, mAxisPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float pad) {
        if (!axis.isEnabled()) return;
        float[] pts = new float[2];
        if (axis.isDrawAxisLineEnabled()) canvas.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mLinePaint);
        mAxisPaint.setColor(axis.getTextColor());
        mAxisPaint.setTextAlign(Paint.Align.RIGHT);
        int count = axis.isDrawTopYLabelEntryEnabled() ? axis.mEntries.length : axis.mEntries.length - 1;
        for (int i = 0; i < count; i++) {
            pts[0] = 0f;
            pts[1] = axis.mEntries[i];
            mLeftAxisTransformer.pointValuesToPixel(pts);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], mLinePaint);
            canvas.drawText(axis.getFormattedLabel(i), mViewPortHandler.contentLeft() - pad, pts[1] - (mAxisPaint.ascent() + mAxisPaint.descent()) / 2f, mAxisPaint);
        }
        if (axis.isDrawZeroLineEnabled()) {
            pts[0] = 0f;
            pts[1] = 0f;
            mLeftAxisTransformer.pointValuesToPixel(pts);
            canvas.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], mLinePaint);
        }
    }
}
