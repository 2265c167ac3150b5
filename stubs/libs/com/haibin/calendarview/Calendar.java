// Stand-in for CalendarView's Calendar: one day (1-based month) with its marks (schemes) and scheme colour.
package com.haibin.calendarview;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A day with marks; equality and hashCode use only year, month and day, so marked and unmarked
 * copies of one day match. hashCode is (year*100+month)*100+day, the digits toString prints with
 * zero padding. hasScheme is true for a non-empty scheme list or scheme text.
 */
public final class Calendar implements Serializable {
    private int year;
    private int month;
    private int day;
    private int schemeColor;
    private String scheme;
    private List<Scheme> schemes;

    public int getYear() { return year; }

    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }

    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }

    public void setDay(int day) { this.day = day; }

    public int getSchemeColor() { return schemeColor; }

    public void setSchemeColor(int schemeColor) { this.schemeColor = schemeColor; }

    public String getScheme() { return scheme; }

    public void setScheme(String scheme) { this.scheme = scheme; }

    public List<Scheme> getSchemes() { return schemes; }

    public void setSchemes(List<Scheme> schemes) { this.schemes = schemes; }

    public void addScheme(int schemeColor, String scheme) {
        if (schemes == null) schemes = new ArrayList<>();
        schemes.add(new Scheme(schemeColor, scheme));
    }

    public void addScheme(int type, int schemeColor, String scheme) {
        if (schemes == null) schemes = new ArrayList<>();
        schemes.add(new Scheme(type, schemeColor, scheme));
    }

    public boolean hasScheme() {
        return (schemes != null && schemes.size() != 0) || !TextUtils.isEmpty(scheme);
    }

    /** Copies the marks of a scheme date onto this day. */
    void mergeScheme(Calendar from) {
        schemeColor = from.schemeColor;
        scheme = from.scheme;
        schemes = from.schemes;
    }

    void clearScheme() {
        schemeColor = 0;
        scheme = null;
        schemes = null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Calendar)) return false;
        Calendar c = (Calendar) o;
        return c.year == year && c.month == month && c.day == day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return year + "" + (month < 10 ? "0" + month : month) + (day < 10 ? "0" + day : day);
    }

    /** A mark on a day: its type, colour and text. */
    public final static class Scheme implements Serializable {
        private int type;
        private int shcemeColor;
        private String scheme;

        public Scheme(int type, int shcemeColor, String scheme) {
            this.type = type;
            this.shcemeColor = shcemeColor;
            this.scheme = scheme;
        }

        public Scheme(int shcemeColor, String scheme) {
            this.shcemeColor = shcemeColor;
            this.scheme = scheme;
        }

        public int getType() { return type; }

        public int getShcemeColor() { return shcemeColor; }

        public String getScheme() { return scheme; }
    }
}
