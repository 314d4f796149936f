/*
 * Wraps three native calls in a binder object. init, dataGatewayEnable and finish each log their
 * name when debug is on, then call the matching native method. All three hold the instance lock,
 * so two of them never run at once. The context is stored but not read.
 */
package com.elberen.android.bluetooth.server;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

/**
 * Data gateway service: hands the gateway's set-up, enabling and release to the stack.
 */
public class BluetoothDataGatewayService extends Binder implements IInterface {
    private static final String TAG = "BluetoothDataGatewayService";

    private final Context mContext;
    private final boolean mDebug;

    public BluetoothDataGatewayService(Context context, boolean debug) {
        mContext = context;
        mDebug = debug;
    }

    public synchronized void init() {
        if (mDebug) Log.d(TAG, "init");
        initNative();
    }

    public synchronized void dataGatewayEnable() {
        if (mDebug) Log.d(TAG, "dataGatewayEnable");
        enableNative();
    }

    public synchronized void finish() {
        if (mDebug) Log.d(TAG, "finish");
        cleanupNative();
    }

    /**
     * Returns the object itself, because it is both the Binder and the interface.
     */
    public IBinder asBinder() {
        return this;
    }

    private native void initNative();

    private native void enableNative();

    private native void cleanupNative();
}
