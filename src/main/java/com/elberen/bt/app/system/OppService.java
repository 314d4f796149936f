/*
 * Hosts the Bluetooth OPP service object as this Android service's binder. onCreate constructs it
 * with this service as context and calls init, and onBind returns it. onDestroy, or finalize if
 * onDestroy left it set, calls finish and then drops it.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

//
// Service that runs the OPP service.
//
public class OppService extends Service {
    public static final String TAG = "OppAppService";
    public static boolean D = true;
    /**
     * Updated under the class lock because the constructor and finalize may run on different
     * threads.
     */
    private static int mRefs = 0;
 
    private com.elberen.bt.service.opp.OppService mBinder;

    public OppService(){
    	if(D){
    		synchronized (OppService.class) { mRefs++; }
    		Log.d(TAG, "Constructor: Reference Count = " + mRefs);
    	}
    }
    
    public synchronized void onCreate() {
        if(D)Log.d(TAG,"Starting service...");
        
        try{
            super.onCreate();
            mBinder = new  com.elberen.bt.service.opp.OppService(OppService.this);
            // init runs after construction. If it throws, mBinder stays set though not fully
            // initialized; if the constructor throws, mBinder stays null and binds receive null.
            mBinder.init();
        }catch (Throwable t){
            Log.e(TAG, "Error while enabling printer service", t);
        }
    }
    
    public synchronized void onDestroy(){
        if(D)Log.d(TAG,"Destroying service...");
        
        try{
            if(mBinder != null){
                // finish runs before the reference is cleared; after that, the null check keeps
                // finalize from calling finish a second time.
                mBinder.finish();
                mBinder = null;
            }
            super.onDestroy();
        }catch (Throwable t){
            Log.e(TAG, "Error while destroying printer service", t);
        }
    }
    
    protected void finalize() throws Throwable {
    	if(D){
    		synchronized (OppService.class) { mRefs--; }
    		Log.d(TAG, "Finalize: Reference Count = " + mRefs);    		
    	}
    	
        synchronized (this) {
        	
            if(mBinder != null){
                mBinder.finish();
                mBinder = null;
            }
        }
    	
    	super.finalize();
    }

    public IBinder onBind(Intent intent) {
        if(D)Log.d(TAG,"Binding service...");
        return mBinder;
    }
}
