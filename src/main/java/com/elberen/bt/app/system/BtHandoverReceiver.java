/*
 * Records Bluetooth addresses from whitelist broadcasts in a static set. isWhitelisted lets any
 * code in the process query that set. onReceive ignores other actions and intents without a
 * device. The set is static, so every receiver instance and caller shares it. A lock on the set
 * guards both adding and lookup.
 */
package com.elberen.bt.app.system;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;

/**
 * Keeps the devices that the platform's NFC handover whitelists for OPP, so that their
 * OPP authorization requests are allowed without asking the user.
 */
public class BtHandoverReceiver extends BroadcastReceiver {

    private static final String TAG = "BtHandoverReceiver";
    private static final boolean D = true;

    private static final String ACTION_WHITELIST_DEVICE = "android.btopp.intent.action.WHITELIST_DEVICE";

    /**
     * Addresses are only added, never removed in this class, so an address stays listed for the
     * life of the process. Adding an address twice leaves one entry.
     */
    private static final HashSet<String> sWhitelist = new HashSet<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_WHITELIST_DEVICE.equals(action) == false) {
            Log.e(TAG, "Unknown intent action: " + action);
            return;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            Log.e(TAG, "No device to whitelist");
            return;
        }
        if (D) Log.d(TAG, "Whitelisting " + device.getAddress() + " for OPP");
        synchronized (sWhitelist) {
            sWhitelist.add(device.getAddress());
        }
    }

    /**
     * Matching is exact string equality on the address, so case matters. A null address returns
     * false.
     */
    public static boolean isWhitelisted(String address) {
        synchronized (sWhitelist) {
            return sWhitelist.contains(address);
        }
    }
}
