/*
 * Writes the extras of an access request intent under fixed keys; BluetoothAccessResponse later
 * reads SVC_NAME, OPERATION, FILEPATH and RMT_DEV_ADDR back from the same keys.
 */
package com.elberen.bt.service.framework;

import android.content.Intent;

/**
 * Builds the intents that the services send to the settings app.
 */
public class BluetoothApi {
    /**
     * Fills an access request (BT_SERVICE_ACCESS) with the extras BluetoothAccessDialog reads.
     */
    public static void createAccessRequest(Intent intent, String svcName, String devName,
            String bdAddr, int operation, int format, String objName, long objSize) {
        intent.putExtra("SVC_NAME", svcName);
        intent.putExtra("RMT_DEV_NAME", devName);
        intent.putExtra("RMT_DEV_ADDR", bdAddr);
        // Stored as a byte, so only the low 8 bits of operation survive, matching the getByteExtra
        // read.
        intent.putExtra("OPERATION", (byte) operation);
        intent.putExtra("FORMAT", format);
        intent.putExtra("FILEPATH", objName);
        intent.putExtra("OBJ_SIZE", objSize);
    }
}
