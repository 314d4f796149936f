/*
 * Android service whose only job is to hand each bound client the binder of a service-manager stub
 * built around this service.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.service.framework.IServiceManager;
import com.elberen.bt.service.framework.ServiceManagerStub;

public class ServiceManager extends Service {
	
	private final IServiceManager.Stub svc = new ServiceManagerStub(this);
	
    @Override
    public IBinder onBind(Intent intent) { 
    	Log.d(TAG, "Binding service...");
    	return svc.asBinder();
    }
    
    public static final String TAG = "ServiceManager";
}
