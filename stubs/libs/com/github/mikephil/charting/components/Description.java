// Stand-in for MPAndroidChart's Description: the text drawn in the chart's lower right corner while enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Fixed here; the library's setText can change it.
     */
    protected String text = "Description Label";

    public String getText() { return text; }
}
