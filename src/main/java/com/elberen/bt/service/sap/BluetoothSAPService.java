/*
 * Runs the Bluetooth SAP feature as a managed service whose real work is done in native code. init
 * creates a native event loop, start enables SAP and then reports the service up, stop disables it
 * and reports it down, and finish tears the event loop down. All lifecycle and control methods
 * share the instance lock, so the mEnabled and mIsFinish flags change only under it. onConnected
 * and onDisconnected turn connection changes into ordered broadcasts that only holders of the
 * BLUETOOTH permission receive.
 */
package com.elberen.bt.service.sap;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * This class is an base managed service for Bluetooth's SAP functionality
 */
public class BluetoothSAPService extends BaseService {
    private static final String TAG = "BluetoothSAPService";

    private static final boolean D = true;

    private final RemoteCallbackList<IBluetoothSAPCallback> mCallbacks =
        new RemoteCallbackList<IBluetoothSAPCallback>();

    private boolean mEnabled = false;

    public BluetoothSAPService(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "bluetooth_sap";
    }

    @Override
    public synchronized void init() {
        if (D) Log.d(TAG, "init");
        // Create EventLoop
        initEventLoopNative();
        mIsFinish = false;
        mEnabled = false;
    }

    @Override
    public synchronized void start() {
        if (D) Log.d(TAG, "start");
        // Enabling comes before the state event, so listeners hear the service is up only after
        // enableNative returned. If it throws, the exception leaves start and no event is sent.
        enable();
        onStateChangeEvent(true);
    }

    @Override
    public synchronized void stop() {
        if (D) Log.d(TAG, "stop");
        disable();
        onStateChangeEvent(false);
    }

    @Override
    public synchronized void finish() {
        if (D) Log.d(TAG, "finish");
        // Repeated calls, such as an explicit finish followed by finalize, clean up the native
        // event loop only once. The flag is set even when cleanup threw, so a failed cleanup is
        // logged once and not retried.
        if (!mIsFinish) {
            try {
                cleanupEventLoopNative();
            } catch (Throwable tr) {
                Log.e(TAG, "Unable to cleanup SAP EventLoop service", tr);
            }
            mIsFinish = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (D) Log.d(TAG, "finalize");
        finish();
        mIsFinish = false;
        super.finalize();
    }

    public synchronized void registerCallback(IBluetoothSAPCallback cb) throws RemoteException {
        if (cb != null) {
            mCallbacks.register(cb);
        }
    }

    public synchronized void unregisterCallback(IBluetoothSAPCallback cb) throws RemoteException {
        if (cb != null) {
            mCallbacks.unregister(cb);
        }
    }

    public synchronized void enable() {
        if (D) Log.d(TAG, "enable: mEnabled = " + mEnabled);

        // Called whatever mEnabled holds, so enabling twice calls enableNative twice. An exception
        // here propagates and leaves mEnabled unchanged.
        enableNative();

        mEnabled = true;
    }

    public synchronized void disable() {
        if (D) Log.d(TAG, "disable: enabled = " + mEnabled);
        if (mEnabled) {
            // Cleared before the native call, so even if disableNative throws the service counts
            // as disabled, and a second disable does nothing.
            mEnabled = false;
            try {
                disableNative();
            } catch (Exception e) {
                Log.e(TAG, "disableNative failed", e);
            }
        }
    }

    public synchronized void disconnect(byte status) {
        Log.i(TAG, "disconnect...");

        try {
            disconnectNative(status);
        } catch (Exception e) {
            Log.e(TAG, "disconnectNative failed", e);
        }
    }

    // Callbacks from the native layer
    private void onConnected(String rBDaddr) {
        if (D) Log.d(TAG, "onConnected: address = [" + rBDaddr + "]");
        Intent intent = new Intent("com.elberen.bt.app.sap.action.ON_SAP_CONNECTED");
        // Broadcast this event to all other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    private void onDisconnected() {
        if (D) Log.d(TAG, "onDisconnected");
        Intent intent = new Intent("com.elberen.bt.app.sap.action.ON_SAP_DISCONNECTED");
        // Broadcast this event to all other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    private static native void classEventLoopInitNative();

    private native void initEventLoopNative();

    private native void cleanupEventLoopNative();

    private native void enableNative();

    private native void disableNative();

    private native void disconnectNative(byte status);

    static {
        // Runs once when the class loads, before any instance exists. The native library must
        // already be loaded, or this throws UnsatisfiedLinkError and the class cannot be used.
        classEventLoopInitNative();
    }
}
