// Stand-in for CalendarView's CalendarUtil: date arithmetic the app calls.
package com.haibin.calendarview;

public final class CalendarUtil {
    private static final long ONE_DAY = 1000L * 3600 * 24;

    /**
     * Number of weeks (starting on weekStart, a java.util.Calendar day-of-week) touched by the days from the
     * first date to the second, both inclusive; months are 1-based.
     */
    public static int getWeekCountBetweenBothCalendar(int minYear, int minYearMonth, int minYearDay,
                                                      int maxYear, int maxYearMonth, int maxYearDay,
                                                      int weekStart) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(minYear, minYearMonth - 1, minYearDay, 12, 0, 0);
        long minTime = date.getTimeInMillis();
        int preDiff = (date.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
        date.set(maxYear, maxYearMonth - 1, maxYearDay, 12, 0, 0);
        long maxTime = date.getTimeInMillis();
        if (maxTime < minTime) return 0;
        int nextDiff = 6 - (date.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
        int days = (int) Math.round((maxTime - minTime) / (double) ONE_DAY) + 1;
        return (preDiff + days + nextDiff) / 7;
    }

    static int getMonthDaysCount(int year, int month) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, 1);
        return date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Columns before the 1st of the month when weeks start on Sunday. */
    static int getMonthStartDiff(int year, int month) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, 1);
        // The week here always starts on Sunday, while the library's start diff takes the
        // calendar's configured week start as an argument.
        return date.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }
}
