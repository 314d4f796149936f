/*
 * Android service that exposes a Bluetooth DUN stub object as its binder; the lifecycle methods
 * only log and start nothing, so all work runs through client calls on that stub.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.service.dun.BluetoothDUNServiceStub;

public class DUNService extends Service {

	private final BluetoothDUNServiceStub mBinder = new BluetoothDUNServiceStub(this);
	
    @Override
    public void onCreate() {
    	Log.d(TAG, "Starting service...");
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
    	Log.d(TAG, "Destroying service...");
    }

    @Override
    public IBinder onBind(Intent intent) { 
    	Log.d(TAG, "Binding service...");
    	return mBinder;
    }
    
    public static final String TAG = "DUNService";
    
    public DUNService() {
    	// Field initializers run before this body, so the stub already exists when it is logged
    	// here.
    	Log.d(TAG, "new DUN Service: " + mBinder);
    }
}
