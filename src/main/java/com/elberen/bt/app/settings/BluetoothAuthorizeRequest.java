/*
 * Answers an incoming service authorization request, either directly through
 * VendorBluetooth.authorizeService or by opening BluetoothAuthorizeDialog. The checks run in
 * order. An OPP request from a whitelisted address is granted. A "sap_weak_linkkey" request is
 * refused with a toast. A service that BluetoothServiceConfig says needs no authorization is
 * granted. Anything left reaches the dialog with the original intent and its extras. Each direct
 * answer returns early, so only the last case starts an activity.
 */
package com.elberen.bt.app.settings;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elberen.bt.app.system.BtHandoverReceiver;
import com.elberen.bt.app.system.R;
import com.elberen.bt.service.framework.BluetoothServiceConfig;

import vendor.bluetooth.VendorBluetooth;

/**
 * Handles an authorization request from a remote Bluetooth device
 */
public class BluetoothAuthorizeRequest extends BroadcastReceiver {

    private final static String TAG = "BluetoothAuthorizeRequest";
    private final static boolean V = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (V) Log.v(TAG, "onReceive");

        String action = intent.getAction();

        // Unknown actions are logged and dropped.
        if (action.equals("broadcom.android.bluetooth.intent.action.AUTHORIZE_REQUEST") == false) {
            Log.e(TAG, "Unknown intent action: " + " " + action);
            return;
        } else {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("broadcom.android.bluetooth.intent.DEVICE");
            String service = intent.getStringExtra("broadcom.android.bluetooth.intent.SERVICE");
            // An OPP request from an address that is not whitelisted is not refused here; it falls
            // through to the later checks.
            if ("service_opp".equalsIgnoreCase(service) == true)
            {
                String addr = device.getAddress();
                if (BtHandoverReceiver.isWhitelisted(addr) == true)
                {
                    Log.v(TAG,"Device " + addr + "is whitelisted for OPP...Allowing authorization...");
                    VendorBluetooth.authorizeService(device, service, true, false);
                    return;
                }
            }

            /* If the SAP profile is requested to be connected over a weakly bonded
             * link, we will reject the authorization request */
            if ("sap_weak_linkkey".equalsIgnoreCase(service) == true)
            {
                Log.v(TAG, "Rejecting SAP connection authorization due to weak link key");
                VendorBluetooth.authorizeService(device, service, false, false);
                // The toast explains the refusal, since no dialog is shown for this case.
                Toast.makeText(context, R.string.bluetooth_sap_weak_linkkey, Toast.LENGTH_LONG).show();
                return;
            }

            // Services that need no user approval are granted without any UI.
            if (BluetoothServiceConfig.requiresServiceAuthorization(service) == false)
            {
                VendorBluetooth.authorizeService(device, service, true, false);
                return;
            }

            // Forward to BluetoothAuthorizeDialog
            intent.setClass(context, BluetoothAuthorizeDialog.class);
            // The intent is made explicit for the dialog and started with NEW_TASK, because a
            // receiver context is not an activity.
            intent.setAction("broadcom.android.bluetooth.intent.action.AUTHORIZE_REQUEST");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

}
