// Stand-in for FastBle (com.clj.fastble): scan, connect, notify and split writes handed on to Android's own Bluetooth LE API.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One instance per process. Every callback reaches the caller on the main thread. Connected devices are kept in
 * connection order; when more than the maximum are connected, the oldest is disconnected.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_MULTIPLE_DEVICE = 7;

    private static final BleManager INSTANCE = new BleManager();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean logEnabled;
    private int maxConnectCount = MAX_MULTIPLE_DEVICE;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback leScanCallback;
    private BleScanCallback scanCallback;
    private BleScanAndConnectCallback scanAndConnectCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::stopScan;

    private final Map<String, Connection> connecting = new HashMap<>();
    private final LinkedHashMap<String, Connection> connected = new LinkedHashMap<>();

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = Math.max(1, Math.min(count, MAX_MULTIPLE_DEVICE));
        return this;
    }

    /** How often a connection that the stack reports as failed is tried again, and how long to wait between tries. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, interval);
        return this;
    }

    /** Writes longer than this are sent as several packets, each after the previous one is confirmed. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time <= 0 ? 100 : time;
        return this;
    }

    /** Time-out of one notify set-up or one write packet. */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void disableBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        if (!startScan(callback, null)) {
            callback.onScanStarted(false);
        }
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        if (!startScan(null, callback)) {
            callback.onScanStarted(false);
        }
    }

    public void cancelScan() {
        stopScan();
    }

    /**
     * An address Android rejects is reported through onConnectFail here; the library hands the
     * address straight to getRemoteDevice, which throws IllegalArgumentException for it.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.onConnectFail(null, new OtherException("BlueTooth not enable!"));
            return null;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            callback.onConnectFail(null, new OtherException("Illegal mac: " + mac));
            return null;
        }
        return connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection connection : connected.values()) {
            list.add(connection.bleDevice);
        }
        return list;
    }

    /** One of BluetoothProfile's STATE_CONNECTED, STATE_CONNECTING and STATE_DISCONNECTED. */
    public int getConnectState(BleDevice bleDevice) {
        String mac = bleDevice == null ? null : bleDevice.getMac();
        if (connected.containsKey(mac)) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        if (connecting.containsKey(mac)) {
            return BluetoothProfile.STATE_CONNECTING;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connectionOf(bleDevice);
        if (connection == null) {
            callback.onNotifyFailure(new OtherException("This device not connect!"));
            return;
        }
        connection.enableNotify(uuidService, uuidNotify, callback);
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connectionOf(bleDevice);
        return connection != null && connection.disableNotify(uuidService, uuidNotify);
    }

    public void removeNotifyCallback(BleDevice bleDevice, String uuidNotify) {
        Connection connection = connectionOf(bleDevice);
        if (connection != null) {
            connection.notifyCallbacks.remove(key(uuidNotify));
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        if (data == null) {
            callback.onWriteFailure(new OtherException("data is Null!"));
            return;
        }
        Connection connection = connectionOf(bleDevice);
        if (connection == null) {
            callback.onWriteFailure(new OtherException("This device not connect!"));
            return;
        }
        connection.write(uuidService, uuidWrite, data, callback);
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connected.values())) {
            connection.disconnect();
        }
    }

    /** Drops every connection, also those still being made, without calling their callbacks again. */
    public void destroy() {
        List<Connection> all = new ArrayList<>(connected.values());
        all.addAll(connecting.values());
        connected.clear();
        connecting.clear();
        for (Connection connection : all) {
            connection.close();
        }
    }

    // ---------------------------------------------------------------- scanning

    private boolean startScan(BleScanCallback listCallback, BleScanAndConnectCallback connectCallback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled() || scanState == BleScanState.STATE_SCANNING) {
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        UUID[] uuids = scanRule.getServiceUuids();
        String mac = scanRule.getDeviceMac();
        if (uuids != null && uuids.length > 0) {
            for (UUID uuid : uuids) {
                ScanFilter.Builder builder = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid));
                if (mac != null) {
                    builder.setDeviceAddress(mac);
                }
                filters.add(builder.build());
            }
        } else if (mac != null) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
        }
        scanResults.clear();
        scanCallback = listCallback;
        scanAndConnectCallback = connectCallback;
        scanState = BleScanState.STATE_SCANNING;
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                handler.post(() -> onDeviceFound(this, device));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                handler.post(() -> {
                    if (leScanCallback == this) {
                        stopScan();
                    }
                });
            }
        };
        leScanCallback = callback;
        if (listCallback != null) {
            listCallback.onScanStarted(true);
        } else {
            connectCallback.onScanStarted(true);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters.isEmpty() ? null : filters, settings, callback);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
        log("scan started, filters: " + filters);
        return true;
    }

    private void onDeviceFound(ScanCallback from, BluetoothDevice device) {
        if (from != leScanCallback || device == null) {
            return;
        }
        String mac = scanRule.getDeviceMac();
        if (mac != null && !mac.equalsIgnoreCase(device.getAddress())) {
            return;
        }
        // Only the BluetoothDevice is kept from the ScanResult, so the RSSI and scan record are
        // dropped; the library's scanned BleDevice carries both.
        BleDevice bleDevice = new BleDevice(device);
        boolean isNew = true;
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(bleDevice.getMac())) {
                isNew = false;
            }
        }
        if (scanCallback != null) {
            BleScanCallback callback = scanCallback;
            callback.onLeScan(bleDevice);
            if (isNew) {
                scanResults.add(bleDevice);
                callback.onScanning(bleDevice);
            }
        } else if (scanAndConnectCallback != null) {
            final BleScanAndConnectCallback callback = scanAndConnectCallback;
            callback.onLeScan(bleDevice);
            callback.onScanning(bleDevice);
            // The first match ends the scan and is connected.
            endScan();
            callback.onScanFinished(bleDevice);
            handler.post(() -> connect(bleDevice, callback));
        }
    }

    /** Stops a running scan and reports its end: the list found, or no device for a scan-and-connect. */
    private void stopScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        BleScanCallback listCallback = scanCallback;
        BleScanAndConnectCallback connectCallback = scanAndConnectCallback;
        endScan();
        if (listCallback != null) {
            listCallback.onScanFinished(new ArrayList<>(scanResults));
        } else if (connectCallback != null) {
            connectCallback.onScanFinished(null);
        }
    }

    private void endScan() {
        handler.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null && leScanCallback != null) {
            adapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        leScanCallback = null;
        scanCallback = null;
        scanAndConnectCallback = null;
        scanState = BleScanState.STATE_IDLE;
    }

    // ---------------------------------------------------------------- connections

    private BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // This overload is private in this stub, so only connect(String) and scanAndConnect reach
        // it; the library offers connect(BleDevice, BleGattCallback) to callers.
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new OtherException("BlueTooth not enable!"));
            return null;
        }
        Connection connection = new Connection(bleDevice, callback);
        Connection previous = connecting.put(bleDevice.getMac(), connection);
        if (previous != null) {
            previous.close();
        }
        callback.onStartConnect();
        connection.connect();
        return connection.gatt;
    }

    private Connection connectionOf(BleDevice bleDevice) {
        return bleDevice == null ? null : connected.get(bleDevice.getMac());
    }

    private static String key(String uuid) {
        return uuid == null ? null : uuid.toLowerCase(Locale.ROOT);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    /** One peripheral: its GATT client, the notify callbacks by characteristic, and the operations under way. */
    private final class Connection extends BluetoothGattCallback {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int retries = 0;
        boolean activeDisconnect = false;
        final Runnable connectTimeout = this::onConnectTimeout;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<String, BleNotifyCallback> pendingNotify = new HashMap<>();
        final Map<String, Writer> writers = new HashMap<>();
        final Map<String, Runnable> operationTimeouts = new HashMap<>();

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void connect() {
            state = BluetoothProfile.STATE_CONNECTING;
            log("connect " + bleDevice.getMac() + ", try " + (retries + 1));
            gatt = bleDevice.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(connectTimeout, connectOverTime);
            if (gatt == null) {
                onConnectFailed(BluetoothGatt.GATT_FAILURE);
            }
        }

        void disconnect() {
            activeDisconnect = true;
            if (gatt != null) {
                gatt.disconnect();
            }
        }

        /** Closes the GATT client; its late events are ignored. */
        void close() {
            handler.removeCallbacks(connectTimeout);
            for (Runnable timeout : operationTimeouts.values()) {
                handler.removeCallbacks(timeout);
            }
            operationTimeouts.clear();
            pendingNotify.clear();
            writers.clear();
            notifyCallbacks.clear();
            state = BluetoothProfile.STATE_DISCONNECTED;
            BluetoothGatt old = gatt;
            gatt = null;
            if (old != null) {
                old.disconnect();
                old.close();
            }
        }

        private void onConnectTimeout() {
            if (state != BluetoothProfile.STATE_CONNECTING) {
                return;
            }
            log("connect time-out " + bleDevice.getMac());
            connecting.remove(bleDevice.getMac());
            close();
            callback.onConnectFail(bleDevice, new TimeoutException());
        }

        private void onConnectFailed(int status) {
            handler.removeCallbacks(connectTimeout);
            BluetoothGatt old = gatt;
            gatt = null;
            if (old != null) {
                old.close();
            }
            if (retries < reConnectCount) {
                retries++;
                log("connect failed (status " + status + "), trying again in " + reConnectInterval + " ms");
                handler.postDelayed(() -> {
                    if (connecting.get(bleDevice.getMac()) == this) {
                        connect();
                    }
                }, reConnectInterval);
                return;
            }
            connecting.remove(bleDevice.getMac());
            close();
            // A failed connection is reported as an OtherException here; the library reports a
            // ConnectException that carries the gatt and the status.
            callback.onConnectFail(bleDevice, new OtherException("Gatt Exception Occurred! status: " + status));
        }

        private void onConnected(BluetoothGatt from, int status) {
            if (from != gatt || state != BluetoothProfile.STATE_CONNECTING) {
                return;
            }
            handler.removeCallbacks(connectTimeout);
            state = BluetoothProfile.STATE_CONNECTED;
            connecting.remove(bleDevice.getMac());
            connected.put(bleDevice.getMac(), this);
            if (connected.size() > maxConnectCount) {
                Iterator<Connection> oldest = connected.values().iterator();
                oldest.next().disconnect();
            }
            callback.onConnectSuccess(bleDevice, from, status);
        }

        private void onDisconnected(BluetoothGatt from, int status) {
            if (from != gatt) {
                return;
            }
            if (state == BluetoothProfile.STATE_CONNECTING) {
                onConnectFailed(status);
                return;
            }
            connected.remove(bleDevice.getMac());
            boolean active = activeDisconnect;
            close();
            callback.onDisConnected(active, bleDevice, from, status);
        }

        private BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            if (gatt == null) {
                return null;
            }
            try {
                BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
                return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        void enableNotify(String uuidService, String uuidNotify, BleNotifyCallback notifyCallback) {
            BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidNotify);
            if (characteristic == null
                    || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                notifyCallback.onNotifyFailure(new OtherException("this characteristic not support notify!"));
                return;
            }
            String key = key(uuidNotify);
            notifyCallbacks.put(key, notifyCallback);
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                notifyCallback.onNotifyFailure(new OtherException("gatt setCharacteristicNotification fail"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                notifyCallback.onNotifyFailure(new OtherException("descriptor equals null"));
                return;
            }
            pendingNotify.put(key, notifyCallback);
            startOperationTimeout("notify:" + key, () -> {
                if (pendingNotify.remove(key) == notifyCallback) {
                    notifyCallback.onNotifyFailure(new TimeoutException());
                }
            });
            if (!writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                stopOperationTimeout("notify:" + key);
                pendingNotify.remove(key);
                notifyCallback.onNotifyFailure(new OtherException("gatt writeDescriptor fail"));
            }
        }

        boolean disableNotify(String uuidService, String uuidNotify) {
            BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidNotify);
            if (characteristic == null) {
                return false;
            }
            String key = key(uuidNotify);
            pendingNotify.remove(key);
            stopOperationTimeout("notify:" + key);
            boolean success = gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (success && descriptor != null) {
                success = writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (success) {
                notifyCallbacks.remove(key);
            }
            return success;
        }

        void write(String uuidService, String uuidWrite, byte[] data, BleWriteCallback writeCallback) {
            BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidWrite);
            if (characteristic == null || (characteristic.getProperties()
                    & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                writeCallback.onWriteFailure(new OtherException("this characteristic not support write!"));
                return;
            }
            List<byte[]> packets = new ArrayList<>();
            for (int from = 0; from < data.length || packets.isEmpty(); from += splitWriteNum) {
                packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + splitWriteNum)));
            }
            Writer writer = new Writer(characteristic, packets, writeCallback);
            writers.put(key(uuidWrite), writer);
            writer.sendNext();
        }

        private void startOperationTimeout(String name, Runnable onTimeout) {
            stopOperationTimeout(name);
            Runnable timeout = () -> {
                operationTimeouts.remove(name);
                onTimeout.run();
            };
            operationTimeouts.put(name, timeout);
            handler.postDelayed(timeout, operateTimeout);
        }

        private void stopOperationTimeout(String name) {
            Runnable timeout = operationTimeouts.remove(name);
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
        }

        @SuppressWarnings("deprecation")
        private boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }

        @SuppressWarnings("deprecation")
        private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(characteristic, value, characteristic.getWriteType())
                        == BluetoothGatt.GATT_SUCCESS;
            }
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        }

        /** Sends the packets of one write one after the other. */
        private final class Writer {
            final BluetoothGattCharacteristic characteristic;
            final List<byte[]> packets;
            final BleWriteCallback writeCallback;
            final String key;
            int sent = 0;

            Writer(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback writeCallback) {
                this.characteristic = characteristic;
                this.packets = packets;
                this.writeCallback = writeCallback;
                this.key = characteristic.getUuid().toString();
            }

            void sendNext() {
                startOperationTimeout("write:" + key, () -> {
                    if (writers.get(key) == this) {
                        writers.remove(key);
                        writeCallback.onWriteFailure(new TimeoutException());
                    }
                });
                if (!writeCharacteristic(characteristic, packets.get(sent))) {
                    stopOperationTimeout("write:" + key);
                    writers.remove(key);
                    writeCallback.onWriteFailure(new OtherException("gatt writeCharacteristic fail"));
                }
            }

            void onWritten(int status) {
                stopOperationTimeout("write:" + key);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writers.remove(key);
                    // A write that the stack confirms with a non-success status fails with an
                    // OtherException here; the library reports a GattException with that status.
                    writeCallback.onWriteFailure(new OtherException("gatt write fail, status: " + status));
                    return;
                }
                byte[] packet = packets.get(sent);
                sent++;
                if (sent >= packets.size()) {
                    writers.remove(key);
                }
                writeCallback.onWriteSuccess(sent, packets.size(), packet);
                if (sent < packets.size() && writers.get(key) == this) {
                    sendNext();
                }
            }
        }

        // ------------------------------------------------------------ GATT events, handed to the main thread

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            handler.post(() -> {
                log("connection state " + newState + ", status " + status);
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (from == gatt && state == BluetoothProfile.STATE_CONNECTING && !from.discoverServices()) {
                        onConnectFailed(status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    onDisconnected(from, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onConnected(from, status);
                } else if (from == gatt && state == BluetoothProfile.STATE_CONNECTING) {
                    onConnectFailed(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            final String key = descriptor.getCharacteristic().getUuid().toString();
            handler.post(() -> {
                if (from != gatt) {
                    return;
                }
                BleNotifyCallback notifyCallback = pendingNotify.remove(key);
                if (notifyCallback == null) {
                    return;
                }
                stopOperationTimeout("notify:" + key);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallback.onNotifySuccess();
                } else {
                    notifyCallback.onNotifyFailure(new OtherException("gatt writeDescriptor fail, status: " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            final String key = characteristic.getUuid().toString();
            handler.post(() -> {
                Writer writer = writers.get(key);
                if (from == gatt && writer != null) {
                    writer.onWritten(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            final String key = characteristic.getUuid().toString();
            final byte[] data = value == null ? null : value.clone();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(key);
                if (from == gatt && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(from, characteristic, characteristic.getValue());
        }
    }
}
