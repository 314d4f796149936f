/*
 * Android service wrapper around a BluetoothDataGatewayService. The wrapped object is built,
 * initialised and enabled when the service instance is constructed, handed to clients as the
 * binder, and finished when the service is destroyed.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.android.bluetooth.server.BluetoothDataGatewayService;

public class DataGatewayService extends Service {

    public static final String TAG = "DataGatewayAppService";
    private final BluetoothDataGatewayService svc;

    public DataGatewayService() {
        super();
        svc = new BluetoothDataGatewayService(this, true);
        // init runs before dataGatewayEnable, and both run in the constructor, so they happen
        // before onCreate.
        svc.init();
        svc.dataGatewayEnable();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Starting service...");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying service...");
        svc.finish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding service...");
        return svc.asBinder();
    }
}
