/*
 * When the discoverable timeout broadcast arrives, switches the adapter back to connectable-only
 * scan mode. The device stays connectable but is no longer discoverable.
 */
package com.elberen.bt.app.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast intent receiver for Bluetooth discoverable timeout.
 */
public class BluetoothDiscoverableTimeoutReceiver extends BroadcastReceiver {

    private final static String TAG = "BluetoothDiscoverableTimeoutReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on hardware without Bluetooth, so that case only logs an
        // error.
        if (adapter != null) {
            Log.d(TAG, "Disable discoverable...");
            adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        } else {
            Log.e(TAG, "Bluetooth Adapter not found!!");
        }
    }

}
