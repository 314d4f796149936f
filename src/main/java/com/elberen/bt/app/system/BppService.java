/*
 * Android service that keeps a Bluetooth printer service object alive for its own lifetime and
 * hands that object's binder to clients. The object is started in onCreate and stopped in
 * onDestroy, and it reports its state back through the two listener callbacks, which only log.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.service.bpp.BluetoothPrinterService;
import com.elberen.bt.service.framework.IServiceStateListener;

public class BppService extends Service implements IServiceStateListener {

    private final BluetoothPrinterService mBinder = new BluetoothPrinterService(this, true);
    
    public BppService() {
    	// Registered in the constructor, before onCreate starts the printer object, so its first
    	// state callbacks already reach this instance.
    	mBinder.setStateListener(this);
    }

    @Override
    public void onCreate() {
    	Log.d(TAG, "Starting service...");
	
    	try {
    		mBinder.start();
    	}
    	catch (Exception ex) {
    		Log.e(TAG, "Error while enabling printer service", ex);
    	}
    }

    @Override
    public void onDestroy() {
    	Log.d(TAG, "Destroying service...");
	
    	try {
    		mBinder.stop();
    	}
    	catch (Exception ex) {
    		Log.e(TAG, "Error while enabling printer service", ex);
    	}
    }

    @Override
    public IBinder onBind(Intent intent) { 
    	return mBinder.asBinder();
    }

	@Override
	public void onStart() {
		Log.d(TAG, "Service started...");
	}

	@Override
	public void onStop() {
		Log.d(TAG, "Service stopped...");
	}
    
    public static final String TAG = "BppAppService";
}
