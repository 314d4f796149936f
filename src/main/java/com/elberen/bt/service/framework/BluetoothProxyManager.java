/*
 * Sorts service names into two kinds of binding by looking them up in one fixed list.
 */
package com.elberen.bt.service.framework;

import java.util.Arrays;

/**
 * Tells how a client reaches a Bluetooth service.
 */
public class BluetoothProxyManager {
    /* Services reached through an app Service of this package */
    private static final String[] APP_SERVICES = {
        "bluetooth_dun", "bluetooth_ftp", "bluetooth_pbap", "bluetooth_map", "bluetooth_opp",
        "bluetooth_sap", "bluetooth_gatt", "bluetooth_print"
    };

    /**
     * Returns 2 for a service bound through an app Service of this package, 1 otherwise.
     */
    public static int getServiceType(String svcName) {
        // Exact, case-sensitive match, so null or any unlisted name gives 1.
        return Arrays.asList(APP_SERVICES).contains(svcName) ? 2 : 1;
    }
}
