/*
 * Exposes the test-mode service to other processes as the binder implementation of
 * IBluetoothTestModeService. Every method first enforces the BLUETOOTH permission and then
 * forwards to the BluetoothTestModeService found by name at construction. If that lookup gave
 * null, the method returns -1; otherwise the service's return code comes back unchanged. Most
 * methods hold the stub's lock while forwarding, and the service then takes its own lock, so the
 * locks nest stub first, then service.
 */
package com.elberen.bt.service.test;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

/**
 * Binder interface for Bluetooth's Test functionality
 */
public final class BluetoothTestModeServiceStub extends IBluetoothTestModeService.Stub {
    private static final String TAG = "BluetoothTestModeServiceStub";

    private static final boolean D = true;

    private Context mContext;

    /**
     * Set only in the constructor. If the lookup returned null, every forwarding call returns -1,
     * and unregister does nothing, for the life of this stub.
     */
    private BluetoothTestModeService mSvc;

    public BluetoothTestModeServiceStub(Context ctx) {
        mContext = ctx;
        // The name matches BluetoothTestModeService.getName; the cast throws ClassCastException if
        // that name maps to another type.
        mSvc = (BluetoothTestModeService) BluetoothServiceManager
                .getService("bluetooth_test");
    }

    public synchronized int registerBluetoothTestModeCallback(IBluetoothTestModeCallback cb) {
        int ret = -1;
        // Throws SecurityException when neither the binder caller nor this process holds
        // BLUETOOTH, so the call ends before reaching the service.
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        // A null callback is refused here, before the service is consulted.
        if (cb == null || mSvc == null) {
            ret = -1;
        } else {
            ret = mSvc.registerBluetoothTestModeCallback(cb);
        }
        return ret;
    }

    public synchronized void unregisterBluetoothTestModeCallback(IBluetoothTestModeCallback cb) {
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc != null) {
            // A null callback passes through; the service ignores it.
            mSvc.unregisterBluetoothTestModeCallback(cb);
        }
    }

    public synchronized int connectTestMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.connectTestMode();
        }
        return ret;
    }

    public synchronized int createTestMode(IBluetoothTestModeCallback callback) {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            // The callback is forwarded even when null. The service then returns -1 but still
            // creates the native test mode.
            ret = mSvc.createTestMode(callback);
        }
        return ret;
    }

    public synchronized int enterTestMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.enterTestMode();
        }
        return ret;
    }

    public synchronized int exitTestMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.exitTestMode();
        }
        return ret;
    }

    public synchronized int getTestMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.getTestMode();
        }
        return ret;
    }

    public synchronized int setTraceLevel(byte layer_id, byte level) {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            // The bytes pass through unchanged; the service packs them into one trace-level word.
            ret = mSvc.setTraceLevel(layer_id, level);
        }
        return ret;
    }

    public synchronized int enableBtSnoop(boolean en) {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            // This branch logs the requested flag and not a service-missing message, then returns
            // -1.
            Log.e(TAG, "Bluetooth BtSnoop enable Mode" + en);
            ret = -1;
        } else {
            ret = mSvc.enableBtSnoop(en);
        }
        return ret;
    }

    public synchronized int getBtSnoopState() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth BtSnoop get state ");
            ret = -1;
        } else {
            ret = mSvc.getBtSnoopState();
        }
        return ret;
    }

    public synchronized int exitCurrentTestMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.exitCurrentTestMode();
        }
        return ret;
    }

    public int enterDUTMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.enterDUTMode();
        }
        return ret;
    }

    public int exitDUTMode() {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            ret = mSvc.exitDUTMode();
        }
        return ret;
    }

    public int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam) {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            // The parameters object is handed on as received, and the service keeps a reference to
            // it.
            ret = mSvc.Set_Tx_Rx_Test(txRxTestParam);
        }
        return ret;
    }

    public int SendBtldApiCmd(int cmd, int len, byte[] payload) {
        int ret = -1;
        mContext.enforceCallingOrSelfPermission("android.permission.BLUETOOTH",
                "Need BLUETOOTH permission");
        if (mSvc == null) {
            Log.e(TAG, "Bluetooth Test Mode Service Not Available");
            ret = -1;
        } else {
            // The payload and length are forwarded without checks. The result is whatever the
            // native command returned, or -1.
            ret = mSvc.SendBtldApiCmd(cmd, len, payload);
        }
        return ret;
    }

    private native void setTestModeNative(int mode);
}
