// Stand-in for FastBle (com.clj.fastble): a scan that lists the devices its rule matches.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Each device once, the first time it is seen. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /** Every advertisement seen, before de-duplication. */
    public void onLeScan(BleDevice bleDevice) {
    }
}
