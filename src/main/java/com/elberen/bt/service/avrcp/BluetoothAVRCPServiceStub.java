/*
 * Implements IBluetoothAVRCPService.Stub by forwarding enable and disable to one
 * BluetoothAVRCPService, each call holding the stub's lock and then the service's own.
 */
package com.elberen.bt.service.avrcp;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

public final class BluetoothAVRCPServiceStub extends IBluetoothAVRCPService.Stub {

    private static final String TAG = "BluetoothAVRCPServiceStub";
    private static final boolean D = true;
    private static final boolean DBG_REF_COUNT = false;

    /**
     * Each stub's own: the constructor sets it to the service registered as "bluetooth_avrcp",
     * which matches getName().
     */
    private BluetoothAVRCPService mService;
    private static int REF_COUNT = 0;

    public BluetoothAVRCPServiceStub(Context context) {
        Log.d(TAG, "BluetoothAVRCPServiceStub");
        // The cast requires the registered service to be a BluetoothAVRCPService; the context
        // argument is not used.
        mService = (BluetoothAVRCPService) BluetoothServiceManager.getService("bluetooth_avrcp");
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "finalize");
        // Only drops the reference; the service itself is left enabled or disabled as it was.
        if (mService != null) {
            mService = null;
        }
        super.finalize();
    }

    public synchronized void enable() {
        Log.i(TAG, "enable");
        mService.enable();
    }

    public synchronized void disable() {
        Log.i(TAG, "disable");
        mService.disable();
    }
}
