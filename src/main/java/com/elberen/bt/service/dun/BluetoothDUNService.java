/*
 * Drives a native DUN profile and keeps the most recent port state reported for each application
 * id. Loading the class runs classInitNative; init, start, stop and finish map onto native init,
 * enable, disable and cleanup. Port-state events store the app id's state in mPortState and send
 * an ordered broadcast limited to receivers holding the BLUETOOTH permission, while the disable
 * event empties the map. getAllPortStatus copies the map and returns it as a Bundle. Every access
 * to mPortState locks the map itself, which lets the event handlers and callers touch it safely
 * together.
 */
package com.elberen.bt.service.dun;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Provides Bluetooth DUN Profile Service functionality.
 * 
 */
public final class BluetoothDUNService extends BaseService {
    private static final String TAG = "BluetoothDUNService";

    /**
     * LinkedHashMap keeps insertion order, so the status Bundle is filled in the order ids were
     * first seen, and a repeated put for an id keeps its place; 3 is only the starting capacity.
     */
    final LinkedHashMap<Byte,Byte> mPortState = new LinkedHashMap<Byte, Byte>(3);
    
    final RemoteCallbackList<IBluetoothDUNCallback> mCallbacks =
        new RemoteCallbackList<IBluetoothDUNCallback>();

    static {
        classInitNative();
    }

    public BluetoothDUNService(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "bluetooth_dun";
    }

    public synchronized void init() {
        initNative();
        mIsFinish = false;
    }

    public void start() {
        enableNative();
    }

    public void stop() {
        disableNative();
    }

    /**
     * The flag is set before cleanupNative, so even if cleanup throws, later calls such as the one
     * from finalize do nothing.
     */
    public synchronized void finish() {

        if (!mIsFinish) {
            mIsFinish = true;

            try {
                cleanupNative();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup DUN service", t);
            }
        }
    }

    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }
    
    /**
     * Cloning under the lock keeps the lock short, and the loop then walks a snapshot that a
     * concurrent put or clear cannot change; state {1→2, 3→0} becomes Bundle entries "1"→2 and
     * "3"→0.
     */
    public Bundle getAllPortStatus() {
        LinkedHashMap<Byte,Byte> status;
        synchronized (mPortState) {
            status = (LinkedHashMap<Byte,Byte>)mPortState.clone();
        }
        Bundle b = new Bundle(3);
        
        Byte key, val;
        
        for (Iterator<Byte> i = status.keySet().iterator(); i.hasNext();) {
            key = i.next();
            val = status.get(key);
            // Null values are skipped instead of being stored in the Bundle.
            if (val != null)
                b.putByte(key.toString(), val);
        }
        
        return b;
    }
    

    public void close(byte app_id) {
        closeNative(app_id);
    }

    public void registerCallback(IBluetoothDUNCallback cb) {
        if (cb != null)
            mCallbacks.register(cb);
    }

    public void unregisterCallback(IBluetoothDUNCallback cb) {
        if (cb != null)
            mCallbacks.unregister(cb);
    }

    /*
     * Event Notifications from Native Layer
     */

    private void onEnableEvent() {
        Log.d(TAG, "onEnableEvent() called.");

        onStateChangeEvent(true);
    }

    /**
     * The map is cleared before the state change is reported, so once disabled, getAllPortStatus
     * returns an empty Bundle.
     */
    private void onDisableEvent() {
        Log.d(TAG, "onDisableEvent() called.");

        synchronized(mPortState) {
            mPortState.clear();
        }
        
        onStateChangeEvent(false);
    }
    
    /**
     * The map is updated before the broadcast, so a receiver that calls getAllPortStatus sees the
     * new state. The extras are ADDR (text), APPID and PORTSTATE (bytes).
     */
    private void onPortStateChangeEvent(byte app_id, byte port_state, String addr) {
        synchronized (mPortState) {
            mPortState.put(app_id, port_state);
        }
        
        Intent i = new Intent(BluetoothDUN.ACTION_ON_PORT_STATE_CHANGE);
        i.putExtra("ADDR", addr);
        i.putExtra("APPID", app_id);
        i.putExtra("PORTSTATE", port_state);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
             
    }
    
    private static native void classInitNative();

    public native void initNative();

    public native void cleanupNative();

    public native void enableNative();

    public native void disableNative();

    private native void closeNative(byte app_id);
}
