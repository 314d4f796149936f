/*
 * Android service that exposes a Bluetooth FTP stub object as its binder; its lifecycle methods
 * only log, so all work happens through client calls on that stub.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.service.ftp.BluetoothFTPServiceStub;

public class FtpService extends Service {

	private final BluetoothFTPServiceStub mBinder = new BluetoothFTPServiceStub(this);
	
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
    	// Every bind returns the same stub instance, built once with the service.
    	return mBinder;
    }
    
    public static final String TAG = "FtpAppService";
}
