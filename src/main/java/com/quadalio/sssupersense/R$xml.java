/*
 * Holds six int constants, 0x7f140000 through 0x7f140005, rising by one in name order; the private
 * constructor blocks instantiation.
 */
package com.quadalio.sssupersense;

public final class R$xml {
    public static final int filepaths = 0x7f140000;
    public static final int network_security_config = 0x7f140001;
    public static final int standalone_badge = 0x7f140002;
    public static final int standalone_badge_gravity_bottom_end = 0x7f140003;
    public static final int standalone_badge_gravity_bottom_start = 0x7f140004;
    public static final int standalone_badge_gravity_top_start = 0x7f140005;

    private R$xml() {
    }
}
