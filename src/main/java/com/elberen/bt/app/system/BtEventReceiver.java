/*
 * Listens for Bluetooth adapter state broadcasts and, when the adapter reaches STATE_ON, starts
 * DUNService with an explicit intent, but only if BluetoothProxyManager reports service type 2 for
 * "bluetooth_dun". Every other action or state is ignored.
 */
package com.elberen.bt.app.system;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothProxyManager;

public class BtEventReceiver extends BroadcastReceiver {

    private static final String TAG = "BtEventReceiver";

    public BtEventReceiver() {
        super();
    }

    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            Log.v(TAG, "#### Received Bluetooth State Change Action ####");
            // A missing state extra falls back to Integer.MIN_VALUE, which matches no case, so the
            // broadcast is dropped.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    Intent myIntent = new Intent();
                    myIntent.setAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // The new intent keeps the state-change action and is aimed at DUNService by
                    // class name. It is started only when the lookup returns exactly 2.
                    if (2 == 
                        BluetoothProxyManager.getServiceType("bluetooth_dun")) {
                        myIntent.setClassName("com.elberen.bt.app.system",
                                "com.elberen.bt.app.system.DUNService");
                        context.startService(myIntent);
                    }
                    else {
                        // Returning here ends onReceive just as the break would, since nothing
                        // follows the switch.
                        return;
                    }
                    break;
            }
        }
    }
}
