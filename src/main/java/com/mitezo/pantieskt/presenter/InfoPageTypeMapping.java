package com.mitezo.pantieskt.presenter;

import com.mitezo.pantieskt.ui.activities.CommonWebActivity.PageType;

/**
 * Maps each info page type to its case index in a switch over the type.
 */
public final class InfoPageTypeMapping {
    /**
     * Indexed by ordinal. Any type not listed keeps 0, which matches no case in the switch.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PageType.values().length];

    static {
        $EnumSwitchMapping$0[PageType.TYPE_ABOUT.ordinal()] = 1;
        $EnumSwitchMapping$0[PageType.TYPE_MANUAL.ordinal()] = 2;
        $EnumSwitchMapping$0[PageType.TYPE_TIPS.ordinal()] = 3;
    }
}
