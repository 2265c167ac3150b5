// Stand-in for CalendarView's MonthView: lays out one month as a 7-column grid (weeks start on Sunday) and calls the draw hooks per day.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class MonthView extends View {
    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;
    /** Day number text. */
    protected Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Filled mark of a day with a scheme; its colour is the day's scheme colour. */
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Text of a scheme. */
    protected Paint mSchemeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Filled mark of the selected day. */
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CalendarView mParent;
    int mYear, mMonth;
    final List<Calendar> mItems = new ArrayList<>();
    private int mStartDiff;
    private float mDownX, mDownY;

    public MonthView(Context context) {
        super(context);
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, context.getResources().getDisplayMetrics());
        mCurMonthTextPaint.setTextAlign(Paint.Align.CENTER);
        // Paint colours and text sizes are fixed here, while the library takes them from the
        // CalendarView's XML attributes.
        mCurMonthTextPaint.setColor(0xFF333333);
        mCurMonthTextPaint.setTextSize(14 * sp);
        mSchemeTextPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeTextPaint.setColor(Color.WHITE);
        mSchemeTextPaint.setTextSize(10 * sp);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(0xFF21B8FF);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0xFFEEEEEE);
    }

    /** Fills the grid with the days of year/month (1-based). */
    void setup(CalendarView parent, int year, int month) {
        mParent = parent;
        mYear = year;
        mMonth = month;
        mItems.clear();
        mStartDiff = CalendarUtil.getMonthStartDiff(year, month);
        int count = CalendarUtil.getMonthDaysCount(year, month);
        // Only the month's own days get cells here, so the leading and trailing cells stay empty,
        // while the library's default show mode fills them with days of the months next to it.
        for (int d = 1; d <= count; d++) {
            Calendar c = new Calendar();
            c.setYear(year);
            c.setMonth(month);
            c.setDay(d);
            mItems.add(c);
        }
        updateScheme();
    }

    void updateScheme() {
        for (Calendar c : mItems) {
            Calendar marked = mParent.mSchemeDates.get(c.toString());
            if (marked != null) c.mergeScheme(marked); else c.clearScheme();
        }
        invalidate();
    }

    /** Called before the days are drawn, once mItemWidth and mItemHeight are known. */
    protected void onPreviewHook() {
    }

    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    protected void onDraw(Canvas canvas) {
        if (mParent == null) return;
        mItemWidth = getWidth() / 7;
        // The cell height here is always one sixth of the view's height, while in the library it
        // comes from the calendar_height attribute.
        mItemHeight = getHeight() / 6;
        Paint.FontMetrics fm = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - fm.descent + (fm.bottom - fm.top) / 2;
        onPreviewHook();
        for (int i = 0; i < mItems.size(); i++) {
            int cell = i + mStartDiff;
            int x = (cell % 7) * mItemWidth;
            int y = (cell / 7) * mItemHeight;
            draw(canvas, mItems.get(i), x, y);
        }
    }

    private void draw(Canvas canvas, Calendar calendar, int x, int y) {
        boolean hasScheme = calendar.hasScheme();
        boolean isSelected = calendar.equals(mParent.mSelected);
        if (hasScheme) {
            boolean isDrawSelected = false;
            if (isSelected) isDrawSelected = onDrawSelected(canvas, calendar, x, y, true);
            if (isDrawSelected || !isSelected) {
                if (calendar.getSchemeColor() != 0) mSchemePaint.setColor(calendar.getSchemeColor());
                onDrawScheme(canvas, calendar, x, y);
            }
        } else if (isSelected) {
            onDrawSelected(canvas, calendar, x, y, false);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0 && mItemHeight > 0
                && Math.abs(event.getX() - mDownX) < mItemWidth / 2f && Math.abs(event.getY() - mDownY) < mItemHeight / 2f) {
            int cell = (int) (event.getY() / mItemHeight) * 7 + Math.min(6, (int) (event.getX() / mItemWidth));
            int index = cell - mStartDiff;
            if (index >= 0 && index < mItems.size()) mParent.onDayClick(mItems.get(index));
            return true;
        }
        return super.onTouchEvent(event);
    }
}
