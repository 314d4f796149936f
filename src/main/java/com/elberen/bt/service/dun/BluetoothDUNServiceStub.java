/*
 * Binder stub for the DUN service. Every method first enforces the BLUETOOTH permission, then
 * forwards to the BluetoothDUNService fetched once in the constructor. All methods are
 * synchronized on the stub, so binder calls are handled one at a time.
 */
package com.elberen.bt.service.dun;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.elberen.bt.service.framework.BluetoothServiceManager;

/**
 * Binder interface for Bluetooth's DUN functionality
 */
public final class BluetoothDUNServiceStub extends IBluetoothDUNService.Stub {
    private static final String TAG = "BluetoothDUNServiceStub";

    private Context mContext;
    private BluetoothDUNService mSvc;

    public BluetoothDUNServiceStub(final Context context) {
        mContext = context;
        // Looked up only once. If no service is registered under "bluetooth_dun" yet, mSvc stays
        // null and every call becomes a no-op.
        mSvc = (BluetoothDUNService) BluetoothServiceManager.getService("bluetooth_dun");
    }

    public synchronized void registerCallback(final IBluetoothDUNCallback cb)
            throws RemoteException {
        // Throws SecurityException before the service is touched if neither the calling process
        // nor this one holds BLUETOOTH.
        mContext.enforceCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH,
                "Need BLUETOOTH permission");
        if (mSvc != null) {
            mSvc.registerCallback(cb);
        }
    }

    public synchronized void unregisterCallback(final IBluetoothDUNCallback cb)
            throws RemoteException {
        mContext.enforceCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH,
                "Need BLUETOOTH permission");
        if (mSvc != null) {
            mSvc.unregisterCallback(cb);
        }
    }

    public synchronized Bundle getAllPortStatus() {
        mContext.enforceCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH,
                "Need BLUETOOTH permission");
        if (mSvc != null) {
            return mSvc.getAllPortStatus();
        }
        // Returned only when the service lookup in the constructor found nothing.
        return null;
    }

    public synchronized void close(final byte app_id) {
        mContext.enforceCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH,
                "Need BLUETOOTH permission");
        if (mSvc != null) {
            mSvc.close(app_id);
        }
    }
}
