// Stand-in for the MSA OAID SDK (com.bun.miitmdid): no identifier service here, so every device answers "not supported".
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    private static Context context;

    /** Keeps the application context for the SDK; loads nothing. */
    public static void InitEntry(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }
}
