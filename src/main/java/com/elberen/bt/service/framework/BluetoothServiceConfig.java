/*
 * Static tables of supported services and their first-start defaults, plus two lookups: whether a
 * service is enabled comes from a per-service system setting, and whether its connections need
 * user authorization comes from a fixed list.
 */
package com.elberen.bt.service.framework;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

/**
 * Which Bluetooth services this build supports and enables at first start.
 */
public class BluetoothServiceConfig {
    public static final String[] SERVICES = {
        "bluetooth_avrcp", "bluetooth_map", "bluetooth_gatt", "bluetooth_opp", "bluetooth_ftp",
        "bluetooth_dun", "bluetooth_sap", "bluetooth_test", "bluetooth_print", "bluetooth_dm",
        "bluetooth_flick"
    };

    /* Read by the same index as SERVICES */
    public static final boolean[] SERVICES_STARTUP_ENABLED = {
        true, true, true, true, true, true, true, true, true, true, true
    };

    /* Services whose connections the user authorizes */
    private static final List<String> AUTHORIZED_SERVICES = Arrays.asList(
        "service_dun", "service_ftp", "service_map", "service_opp", "service_pbap",
        "service_spp", "service_sap", "service_hid", "service_bnep");

    public static boolean isServiceSupported(String svcName) {
        return Arrays.asList(SERVICES).contains(svcName);
    }

    public static boolean isServiceEnabled(Context context, String svcName) {
        // True only when the setting "bt_svcst_<name>" is exactly 1; an absent setting reads as 0,
        // which means disabled.
        return Settings.System.getInt(context.getContentResolver(), "bt_svcst_" + svcName, 0) == 1;
    }

    public static boolean requiresServiceAuthorization(String service) {
        // The name is lowercased first, so "SERVICE_FTP" matches; the list holds "service_" names,
        // not the "bluetooth_" names of SERVICES.
        return service != null && AUTHORIZED_SERVICES.contains(service.toLowerCase());
    }
}
