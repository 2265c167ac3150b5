// Stand-in for the MSA OAID SDK (com.bun.miitmdid): no identifier service here, so every device answers "not supported".
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;

public class MdidSdk {

    /** The SDK's code for a device whose maker offers no identifier service. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    private IIdentifierListener listener;

    /** Tells the listener that no OAID is supported and returns the "device not supported" code. */
    public int InitSdk(Context context, IIdentifierListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.OnSupport(false, null);
        }
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }

    public void UnInitSdk() {
        listener = null;
    }
}
