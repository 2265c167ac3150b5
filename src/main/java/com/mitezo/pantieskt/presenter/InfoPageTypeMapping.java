package com.mitezo.pantieskt.presenter;

import com.mitezo.pantieskt.ui.activities.info.InfoPageType;

/**
 * Maps each info page type to its case index in a switch over the type.
 */
public final class InfoPageTypeMapping {
    /**
     * Indexed by ordinal. Any type not listed keeps 0, which matches no case in the switch.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[InfoPageType.values().length];

    static {
        $EnumSwitchMapping$0[InfoPageType.TYPE_ABOUT.ordinal()] = 1;
        $EnumSwitchMapping$0[InfoPageType.TYPE_MANUAL.ordinal()] = 2;
        $EnumSwitchMapping$0[InfoPageType.TYPE_TIPS.ordinal()] = 3;
    }
}
