// Stand-in for CalendarView's CalendarView: a week bar over a pager of months (MonthView subclass from app:month_view), with range, marks and listeners.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends LinearLayout {
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private final MonthViewPager mMonthPager;
    private String mMonthViewClass;
    private final Calendar mCurrentDay = new Calendar();
    int mMinYear = 1971, mMinMonth = 1, mMinDay = 1;
    int mMaxYear = 2055, mMaxMonth = 12, mMaxDay = 31;
    Calendar mSelected;
    final Map<String, Calendar> mSchemeDates = new HashMap<>();
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Only app:month_view is read here, while the library also reads its other XML
                // attributes, such as colours, year range and week start.
                if ("month_view".equals(attrs.getAttributeName(i))) mMonthViewClass = attrs.getAttributeValue(i);
            }
        }
        java.util.Calendar today = java.util.Calendar.getInstance();
        mCurrentDay.setYear(today.get(java.util.Calendar.YEAR));
        mCurrentDay.setMonth(today.get(java.util.Calendar.MONTH) + 1);
        mCurrentDay.setDay(today.get(java.util.Calendar.DAY_OF_MONTH));
        mSelected = mCurrentDay;

        LinearLayout weekBar = new LinearLayout(context);
        // The week bar is built in here, with fixed labels that start on Sunday, while the
        // library's week bar can be swapped through app:week_bar_view and follows the week start.
        for (String name : WEEK_NAMES) {
            TextView tv = new TextView(context);
            tv.setText(name);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            weekBar.addView(tv, new LayoutParams(0, dp(40), 1f));
        }
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMonthPager = new MonthViewPager(context, this);
        addView(mMonthPager, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56) * 6));
        mMonthPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mMonthChangeListener == null) return;
                int months = mMinYear * 12 + mMinMonth - 1 + position;
                mMonthChangeListener.onMonthChange(months / 12, months % 12 + 1);
            }
        });
        updateRange();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    MonthView newMonthView() {
        try {
            return (MonthView) Class.forName(mMonthViewClass).getConstructor(Context.class).newInstance(getContext());
        } catch (Exception e) {
            // Without app:month_view this stub throws, while the library falls back to its own
            // default month view.
            throw new IllegalStateException("CalendarView needs app:month_view naming a MonthView subclass", e);
        }
    }

    private int pageOf(int year, int month) {
        return (year * 12 + month) - (mMinYear * 12 + mMinMonth);
    }

    private void updateRange() {
        mMonthPager.setItemCount(pageOf(mMaxYear, mMaxMonth) + 1);
        int page = pageOf(mCurrentDay.getYear(), mCurrentDay.getMonth());
        mMonthPager.setCurrentItem(Math.max(0, Math.min(page, mMonthPager.getItemCount() - 1)), false);
    }

    private boolean isInRange(Calendar c) {
        int v = c.hashCode();
        return v >= (mMinYear * 100 + mMinMonth) * 100 + mMinDay && v <= (mMaxYear * 100 + mMaxMonth) * 100 + mMaxDay;
    }

    /** Year of today. */
    public int getCurYear() { return mCurrentDay.getYear(); }

    /** Month of today, 1-based. */
    public int getCurMonth() { return mCurrentDay.getMonth(); }

    public MonthViewPager getMonthViewPager() { return mMonthPager; }

    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        mMinYear = minYear;
        mMinMonth = minYearMonth;
        mMinDay = minYearDay;
        mMaxYear = maxYear;
        mMaxMonth = maxYearMonth;
        mMaxDay = maxYearDay;
        updateRange();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) { mSelectListener = listener; }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) { mMonthChangeListener = listener; }

    public void addSchemeDate(Calendar calendar) {
        if (calendar == null) return;
        mSchemeDates.put(calendar.toString(), calendar);
        mMonthPager.updateScheme();
    }

    public void scrollToNext() { scrollToNext(false); }

    public void scrollToNext(boolean smoothScroll) {
        mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() + 1, smoothScroll);
    }

    public void scrollToPre() { scrollToPre(false); }

    public void scrollToPre(boolean smoothScroll) {
        mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() - 1, smoothScroll);
    }

    /** Shows the month of the day (1-based month) and selects the day. */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll, boolean invokeListener) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        if (!isInRange(c)) return;
        mSelected = c;
        mMonthPager.setCurrentItem(pageOf(year, month), smoothScroll);
        mMonthPager.updateScheme();
        if (invokeListener && mSelectListener != null) mSelectListener.onCalendarSelect(c, false);
    }

    void onDayClick(Calendar calendar) {
        if (!isInRange(calendar)) {
            if (mSelectListener != null) mSelectListener.onCalendarOutOfRange(calendar);
            return;
        }
        mSelected = calendar;
        mMonthPager.updateScheme();
        if (mSelectListener != null) mSelectListener.onCalendarSelect(calendar, true);
    }
}
