/*
 * Builds a lookup from each CommonWebActivity.PageType ordinal to a case number: TYPE_ABOUT gives
 * 1, TYPE_TIPS gives 2, TYPE_MANUAL gives 3, and any other type gives 0.
 */
package com.mitezo.pantieskt.ui.activities;

public final class TypeSwitchMapping {
    public static final int[] pageTypeOrdinals = new int[CommonWebActivity.PageType.values().length];

    static {
        pageTypeOrdinals[CommonWebActivity.PageType.TYPE_ABOUT.ordinal()] = 1;
        pageTypeOrdinals[CommonWebActivity.PageType.TYPE_TIPS.ordinal()] = 2;
        pageTypeOrdinals[CommonWebActivity.PageType.TYPE_MANUAL.ordinal()] = 3;
    }
}
