// Stand-in for FastBle (com.clj.fastble): the rule a scan filters by (service UUIDs, MAC) and its time-out.
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {

    private UUID[] serviceUuids = null;
    private String deviceMac = null;
    private boolean autoConnect = false;
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /**
         * Every build() returns this builder's single instance, so later setters change configs
         * already built; FastBle's build() fills a new config on each call.
         */
        public BleScanRuleConfig build() {
            return config;
        }
    }
}
