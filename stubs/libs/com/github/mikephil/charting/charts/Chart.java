// Stand-in for MPAndroidChart's Chart: a View holding the data, renderer, animator, view port, description and legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData = null;
    protected boolean mTouchEnabled = true;
    protected Description mDescription;
    protected Legend mLegend;
    protected BarChartRenderer mRenderer;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setWillNotDraw(false);
        mAnimator = new ChartAnimator();
        mDescription = new Description();
        mLegend = new Legend();
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setData(T data) {
        mData = data;
        if (data == null) return;
        notifyDataSetChanged();
    }

    public T getData() { return mData; }

    public abstract void notifyDataSetChanged();

    /** Whether highlighted values are to be drawn; this stand-in keeps no highlights. */
    protected boolean valuesToHighlight() { return false; }

    public Description getDescription() { return mDescription; }

    public Legend getLegend() { return mLegend; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewPortHandler.setChartDimens(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDescription.isEnabled() && mDescription.getText() != null) {
            mDescPaint.setColor(mDescription.getTextColor());
            mDescPaint.setTextSize(mDescription.getTextSize());
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - mDescPaint.descent(), mDescPaint);
        }
    }

    /**
     * With touch on, the event goes to View's own handling; the library hands it to its chart
     * touch listener for highlighting, dragging and zooming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without touch the chart leaves gestures to its parent (e.g. a scrolling list).
        return mTouchEnabled && super.onTouchEvent(event);
    }
}
