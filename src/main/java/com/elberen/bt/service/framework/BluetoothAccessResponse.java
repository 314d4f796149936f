/*
 * Reads the service name, operation, file path and device address back from the request intent and
 * passes them with the user's decision to VendorBluetooth.accessResponse().
 */
package com.elberen.bt.service.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import vendor.bluetooth.VendorBluetooth;

/**
 * Replies to an access request (BT_SERVICE_ACCESS) of the Bluetooth stack.
 */
public class BluetoothAccessResponse {
    private static final String TAG = "BluetoothAccessResponse";

    public void process(Context context, Intent request, boolean accept) {
        String svcName = request.getStringExtra("SVC_NAME");
        // These keys are the ones BluetoothApi.createAccessRequest writes; a missing OPERATION
        // reads as 0.
        byte operation = request.getByteExtra("OPERATION", (byte) 0);
        String filePath = request.getStringExtra("FILEPATH");
        String bdAddr = request.getStringExtra("RMT_DEV_ADDR");
        Log.d(TAG, "process: " + svcName + " op " + operation + " accept " + accept);
        VendorBluetooth.accessResponse(svcName, operation, filePath, bdAddr, accept);
    }
}
