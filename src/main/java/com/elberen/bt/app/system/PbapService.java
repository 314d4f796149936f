/*
 * Android service that hands one BluetoothPBAPServiceStub, created with this service as its
 * argument, to clients as the binder. The lifecycle callbacks only log or defer to the superclass.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.service.pbap.BluetoothPBAPServiceStub;

public class PbapService extends Service {

    public static final String TAG = "PbapAppService";
    private final BluetoothPBAPServiceStub mBinder = new BluetoothPBAPServiceStub(this);

    @Override
    public void onCreate() {
        Log.d(TAG, "Starting service...");
    }

    @Override
    public void onStart(Intent i, int startId) {
        super.onStart(i, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopping service...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service...");
        // Every bind receives the same stub instance, created when this service was constructed.
        return mBinder;
    }
}
