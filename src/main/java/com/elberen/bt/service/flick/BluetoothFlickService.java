/*
 * Passes Flick and Slideshow commands to a native layer and turns its event handlers into Android
 * broadcasts. Each public command method (enable, disable, send, inquiry, connect, disconnect)
 * just calls the matching native method. Each event handler may report the service's active state
 * through onStateChangeEvent and then sends an ordered broadcast, limited to receivers holding the
 * BLUETOOTH permission, that carries device address and name or transfer progress. Loading the
 * class runs classInitNative, init initializes native state and clears the finished flag, and
 * finish cleans up once. start and stop only report the state as inactive.
 */
package com.elberen.bt.service.flick;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * Provides Bluetooth Flick Profile Service functionality.
 */
public final class BluetoothFlickService extends BaseService {
    /**
     * Gates the debug logging in the event handlers; being a compile-time constant, the guarded
     * calls disappear when it is false.
     */
    private static final boolean D = true;

    private static final String TAG = "BluetoothFlick";

    private int mNativeData;

    static {
        classInitNative();
    }

    public BluetoothFlickService(Context context) {
        super(context);
    }

    public String getName() {
        return "bluetooth_flick";
    }

    public void enableFlick() {
        enableFlickNative();
    }

    public void disableFlick() {
        disableFlickNative();
    }

    /**
     * The path reaches native code unchanged; nothing is checked on the Java side.
     */
    public void sendFlick(String fpath) {
        sendFlickNative(fpath);
    }

    public synchronized void init() {
        initNative();
        mIsFinish = false;
    }

    /**
     * Nothing native is started here; the state is reported as inactive until a search-started
     * event reports it active.
     */
    public void start() {
        onStateChangeEvent(false);
    }

    public void stop() {
        onStateChangeEvent(false);
    }

    /**
     * Only the first call after init does work; later calls, including the one from finalize, do
     * nothing.
     */
    public synchronized void finish() {
        if (!mIsFinish) {
            try {
                cleanupNative();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup Flick service", t);
            }
            mIsFinish = true;
        }
    }

    /**
     * Runs cleanup if the object is collected without finish having been called.
     */
    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }

    // native API's
    private static native void classInitNative();

    public native void initNative();

    public native void cleanupNative();

    private native void enableFlickNative();

    private native void disableFlickNative();

    private native void sendFlickNative(String fpath);

    /**
     * Called by native code on Flick search started completion
     */
    protected void onFlickSearchStartedEvent() {
        if (D)
            Log.d(TAG, "onFlickSearchStartedEvent() called.");

        // The state is reported active before the broadcast goes out, so receivers already see it.
        onStateChangeEvent(true);

        Intent i = new Intent(BluetoothFlick.ACTION_SEARCH_STARTED);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }

    /**
     * Called by native code on Flick connected to remote
     */
    protected void onFlickConnectedEvent(String bdaddr, String dev_name) {
        // Neither logs nor changes the state; it only broadcasts the remote address and name.
        Intent i = new Intent(BluetoothFlick.ACTION_CONNECTED);
        i.putExtra("RMT_DEV_ADDR", bdaddr);
        i.putExtra("RMT_DEV_NAME", dev_name);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }

    /**
     * Called by native code on Flick finished to remote
     */
    protected void onFlickFinishedEvent() {
        if (D) {
            Log.d(TAG, "onFlickFinishedEvent() called.");
        }

        // Together with start and stop, this is the only place in the class that reports the state
        // as inactive.
        onStateChangeEvent(false);

        Intent i = new Intent(BluetoothFlick.ACTION_FINISHED);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }

    /**
     * Called by native code on Flick transfer progress
     */
    protected void onFlickTxRxStatusEvent(byte evt_code, byte op_status,
        int prog_bytes, int obj_size, String fpath) {
        // Progress extras use the given types: EVT_CODE and OP_STATUS as bytes, the two counts as
        // ints; prog_bytes 512 with obj_size 2048 lets a receiver compute 512*100/2048 = 25
        // percent.
        Intent i = new Intent(BluetoothFlick.ACTION_TXRX_STATUS);
        i.putExtra("EVT_CODE", evt_code);
        i.putExtra("OP_STATUS", op_status);
        i.putExtra("BYTES_TRANSFERRED", prog_bytes);
        i.putExtra("TOTAL_BYTES", obj_size);
        i.putExtra("FILEPATH", fpath);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }

    /**
     * Slideshow natives mirror the Flick ones, adding inquiry, connect and disconnect to a given
     * address.
     */
    private native void enableSlideshowNative();

    private native void disableSlideshowNative();

    private native void startInquirySlideshowNative();
    
    private native void connectSlideshowNative(String bdaddr);
    
    private native void disconnectSlideshowNative();
    
    private native void sendSlideshowNative(String fpath);

    /**
     * Like the Flick commands, each Slideshow method below only forwards its argument to its
     * native method.
     */
    public void enableSlideshow() {
        enableSlideshowNative();
    }
    
    public void disableSlideshow() {
        disableSlideshowNative();
    }
    
    public void startInquirySlideshow() {
        startInquirySlideshowNative();
    }
    
    public void connectSlideshow(String remote_addr) {
        connectSlideshowNative(remote_addr);
    }
    
    public void disconnectSlideshow() {
        disconnectSlideshowNative();
    }
    
    public void sendSlideshow(String filepath) {
        sendSlideshowNative(filepath);
    }
    
    protected void onSlideshowSearchStartedEvent() {
        if (D) {
            Log.d(TAG, "onSlideshowSearchStartedEvent() called.");
        }
        
        // The state is reported active before announcing that the Slideshow search has started.
        onStateChangeEvent(true);
        
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_SEARCH_STARTED);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");        
    }

    protected void onSlideshowDeviceFoundEvent(String bdaddr, String devname) {
        if (D) {
            Log.d(TAG, "onSlideshowDeviceFoundEvent() called.");
        }
                
        // Sent once per device the native search reports, with its address and name as extras.
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_DEVICE_FOUND);
        i.putExtra("RMT_DEV_ADDR", bdaddr);
        i.putExtra("RMT_DEV_NAME", devname);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");        
    }

    protected void onSlideshowSearchFinishedEvent() {
        if (D) {
            Log.d(TAG, "onSlideshowSearchFinishedEvent() called.");
        }
        
        // This reports the state as active again instead of inactive, so it stays active after the
        // search ends.
        onStateChangeEvent(true);
        
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_SEARCH_FINISHED);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");        
    }

    protected void onSlideshowConnectedEvent(String bdaddr, String devname) {
        if (D) {
            Log.d(TAG, "onSlideshowConnectedEvent() called.");
        }
                
        // Only broadcasts the connected device's address and name; the state is left unchanged.
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_CONNECTED);
        i.putExtra("RMT_DEV_ADDR", bdaddr);
        i.putExtra("RMT_DEV_NAME", devname);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");        
    }
    
    /**
     * Called by native code on Slideshow transfer progress
     */
    protected void onSlideshowTxRxStatusEvent(byte evt_code, byte op_status,
        int prog_bytes, int obj_size, String fpath) {
        if (D) {
            Log.d(TAG, "onSlideshowTxRxStatusEvent() called.");
        }

        // Same extras as the Flick progress broadcast, but under the Slideshow action, so
        // receivers can tell the two transfers apart.
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_TXRX_STATUS);
        i.putExtra("EVT_CODE", evt_code);
        i.putExtra("OP_STATUS", op_status);
        i.putExtra("BYTES_TRANSFERRED", prog_bytes);
        i.putExtra("TOTAL_BYTES", obj_size);
        i.putExtra("FILEPATH", fpath);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }

    protected void onSlideshowDisconnectedEvent(String bdaddr, String devname) {
        if (D) {
            Log.d(TAG, "onSlideshowDisconnectedEvent() called.");
        }

        // Disconnection leaves the reported state as it was; only the broadcast tells receivers
        // the link closed.
        Intent i = new Intent(BluetoothFlick.ACTION_SLIDESHOW_DISCONNECTED);
        i.putExtra("RMT_DEV_ADDR", bdaddr);
        i.putExtra("RMT_DEV_NAME", devname);
        mContext.sendOrderedBroadcast(i, "android.permission.BLUETOOTH");
    }
}
