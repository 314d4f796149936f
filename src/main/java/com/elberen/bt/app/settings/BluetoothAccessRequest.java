/*
 * Receives the service-access broadcast and, for every service except OPP, relaunches the same
 * intent with its extras as BluetoothAccessDialog. OPP requests stop here and get no response from
 * this receiver.
 */
package com.elberen.bt.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles an access request from a remote Bluetooth device
 */
public class BluetoothAccessRequest extends BroadcastReceiver {

    private final static String TAG = "BluetoothAccessRequest";
    private final static boolean V = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Other actions are logged and ignored.
        if (action.equals("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS") == false) {
            Log.e(TAG, "Unknown intent action: " + " " + action);
            return;
        }

        String svcName = intent.getStringExtra("SVC_NAME");

        /* Do not send out the Access request intent for OPP; forward everything else to BluetoothAccessDialog */
        if ("bluetooth_opp".equals(svcName) == false)
        {
            // setClass makes the intent explicit. NEW_TASK is needed because a receiver's context
            // is not an activity, and setFlags replaces any flags the broadcast carried.
            intent.setClass(context, BluetoothAccessDialog.class);
            intent.setAction("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
