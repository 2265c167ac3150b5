// Stand-in for Android-PickerView's TimePickerView: wheels for the enabled date/time fields, kept within the range.
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.configure.PickerOptions;

import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps one Calendar inside the range, which defaults to the start of 1900 through the end of 2100
 * when unset, and builds one wheel per enabled field. A pick sets its field, clamps the date, then
 * refresh rebuilds each wheel's items from first to last, narrowing the month and day wheels on
 * the range's edge year or month. Month items display one higher than Calendar's zero-based value.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Calendar startDate, endDate, date = Calendar.getInstance();
    private final WheelView[] wheels = new WheelView[6];

    /** Builds one wheel per enabled field, showing the options' date. */
    public TimePickerView(PickerOptions options) {
        super(options);
        startDate = options.startDate != null ? options.startDate : Calendar.getInstance();
        if (options.startDate == null) startDate.set(1900, 0, 1, 0, 0, 0);
        endDate = options.endDate != null ? options.endDate : Calendar.getInstance();
        if (options.endDate == null) endDate.set(2100, 11, 31, 23, 59, 59);
        if (options.date != null) date.setTimeInMillis(options.date.getTimeInMillis());
        clamp();
        for (int i = 0; i < 6; i++) {
            wheels[i] = null;
            if (!options.type[i]) continue;
            WheelView wheel = newWheel();
            wheel.setLabel(options.labels[i]);
            final int field = i;
            wheel.setOnItemSelectedListener(index -> {
                int value = first(field) + index;
                if (FIELDS[field] == Calendar.DAY_OF_MONTH) {
                    date.set(Calendar.DAY_OF_MONTH, value);
                } else {
                    // keep the day valid when the month or year changes
                    int day = date.get(Calendar.DAY_OF_MONTH);
                    date.set(Calendar.DAY_OF_MONTH, 1);
                    date.set(FIELDS[field], value);
                    date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                clamp();
                refresh();
                if (options.timeSelectChangeListener != null) options.timeSelectChangeListener.onTimeSelectChanged(date.getTime());
            });
            wheels[i] = wheel;
        }
        refresh();
    }

    private void clamp() {
        if (date.before(startDate)) date.setTimeInMillis(startDate.getTimeInMillis());
        if (date.after(endDate)) date.setTimeInMillis(endDate.getTimeInMillis());
    }

    /** Lowest value of the field's wheel, given the range and the fields above it. */
    private int first(int i) {
        if (i == 0) return startDate.get(Calendar.YEAR);
        if (i == 1) return date.get(Calendar.YEAR) == startDate.get(Calendar.YEAR) ? startDate.get(Calendar.MONTH) : 0;
        if (i == 2) return sameMonth(date, startDate) ? startDate.get(Calendar.DAY_OF_MONTH) : 1;
        return 0;
    }

    private int last(int i) {
        if (i == 0) return endDate.get(Calendar.YEAR);
        if (i == 1) return date.get(Calendar.YEAR) == endDate.get(Calendar.YEAR) ? endDate.get(Calendar.MONTH) : 11;
        if (i == 2) return sameMonth(date, endDate) ? endDate.get(Calendar.DAY_OF_MONTH) : date.getActualMaximum(Calendar.DAY_OF_MONTH);
        return i == 3 ? 23 : 59;
    }

    private static boolean sameMonth(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    private void refresh() {
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) continue;
            List<String> items = new ArrayList<>();
            int offset = FIELDS[i] == Calendar.MONTH ? 1 : 0;
            for (int v = first(i); v <= last(i); v++) items.add(String.valueOf(v + offset));
            int current = date.get(FIELDS[i]) - first(i);
            wheels[i].setItems(items);
            wheels[i].setCurrentItem(current);
        }
    }

    /** Hands the shown date to the select listener. */
    public void returnData() {
        if (mPickerOptions.timeSelectListener != null) mPickerOptions.timeSelectListener.onTimeSelect(date.getTime(), clickView);
    }
}
