// Stand-in for FastBle (com.clj.fastble): a scan that connects to the first device its rule matches.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The matched device, or null when the scan ended without one. */
    public abstract void onScanFinished(BleDevice scanResult);

    /** Every advertisement seen, before de-duplication. */
    public void onLeScan(BleDevice bleDevice) {
    }
}
