/*
 * Managed FTP service with no state of its own beyond the finish flag: init clears that flag, and
 * start and stop only log and report the new state through BaseService.
 */
package com.elberen.bt.service.ftp;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * This class is the managed service for Bluetooth's FTP functionality
 */
public class BluetoothFTPService extends BaseService {
    private static final String TAG = "BluetoothFTPService";

    /**
     * Switches on the debug logging below.
     */
    private static final boolean D = true;

    public BluetoothFTPService(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "bluetooth_ftp";
    }

    @Override
    public synchronized void init() {
        if (D) Log.d(TAG, "init");
        mIsFinish = false;
    }

    @Override
    public synchronized void start() {
        if (D) Log.d(TAG, "start");
        // Reports state 2 (started) both as a broadcast and to the manager.
        onStateChangeEvent(true);
    }

    @Override
    public synchronized void stop() {
        if (D) Log.d(TAG, "stop");
        onStateChangeEvent(false);
    }
}
