// Stand-in for CalendarView's MonthViewPager: one page per month of the calendar's range.
package com.haibin.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page n shows the month n after the range's first: from month 12 of year Y, page 13 is index
 * Y*12+24, month 1 of Y+2. POSITION_NONE rebuilds every page on count change.
 */
public final class MonthViewPager extends ViewPager {
    private final CalendarView mParent;
    private int mItemCount;

    MonthViewPager(Context context, CalendarView parent) {
        super(context);
        mParent = parent;
        setAdapter(new MonthAdapter());
    }

    /** Number of months (pages) in the range. */
    public int getItemCount() { return mItemCount; }

    void setItemCount(int count) {
        mItemCount = count;
        getAdapter().notifyDataSetChanged();
    }

    void updateScheme() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof MonthView) ((MonthView) v).updateScheme();
        }
    }

    private class MonthAdapter extends PagerAdapter {
        @Override
        public int getCount() { return mItemCount; }

        @Override
        public int getItemPosition(@NonNull Object object) { return POSITION_NONE; }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            MonthView view = mParent.newMonthView();
            int months = mParent.mMinYear * 12 + mParent.mMinMonth - 1 + position;
            view.setup(mParent, months / 12, months % 12 + 1);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
