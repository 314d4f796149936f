/*
 * Exposes OPC and OPS operations as an IOppService binder and forwards each call to a matching
 * native method. init allocates native data and finish releases it once; finalize also calls
 * finish. A static counter tracks how many instances exist. Callbacks are not stored here but
 * handed to the OppEventLoop registered under "bluetooth_opp". Each operation is synchronized on
 * the instance, and native failures are logged and swallowed, so no RemoteException is ever
 * thrown.
 */
package com.elberen.bt.service.opp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

public class OppService extends IOppService.Stub {
    private static final String TAG = "OppService";
    private static final boolean V = true;

    /**
     * Shared by all instances and changed only under the class lock: incremented in the
     * constructor, decremented in finalize.
     */
    private static int mRefs;
	/**
	 * Makes cleanupDataNative run at most once per init; init sets it back to false.
	 */
	private boolean isFinished = false;
    private int    mObexServiceNativeData;

	static {
		classInitNative();
		mRefs = 0;
	}
	public OppService (Context context) {

		// The context is not stored, and native data waits for init.
		synchronized (OppService.class) { mRefs ++; }

        Log.d(TAG, "Constructor: Reference Count = " + mRefs);
	}

	public void init() {
		initializeDataNative();
		isFinished = false;
	}
	synchronized public void finish() {
		if (!isFinished) {
			try {
				cleanupDataNative();
			} catch (Throwable t) {
	            Log.e(TAG, "Error cleaning up", t);
			}
			// Set even when cleanup throws, so a failed cleanup is never retried.
			isFinished = true;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		// If finish already ran, this call does nothing before the count drops.
		finish();
		synchronized (OppService.class) { mRefs --; }
        Log.d(TAG, "Finalize: Reference Count = " + mRefs);
        super.finalize();
	}

	public void registerCallback (IOppCallback cb) throws RemoteException {
		OppEventLoop eventLoop =
				(OppEventLoop)BluetoothServiceManager.getService("bluetooth_opp");
		if (eventLoop != null)
			eventLoop.registerCallback (cb);
    }

	public void unregisterCallback (IOppCallback cb) throws RemoteException {
		OppEventLoop eventLoop =
			      (OppEventLoop)BluetoothServiceManager.getService("bluetooth_opp");
		if (eventLoop != null)
		eventLoop.unregisterCallback (cb);
    }

   public synchronized void enableOpcSession() throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "enableOpcSession");
    		enableOpcSessionNative();
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error enabling opc session", t);
    	}
    	
    }
   public synchronized void closeOpcSession() throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "closeOpcSession");
    		closeOpcSessionNative();
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error closing opc session", t);
    	}
    }
    public synchronized void closeOpsSession() throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "closeOpsSession");
    		closeOpsSessionNative();
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error closing ops session", t);
    	}
    }
    public synchronized void pushObject(String bdAddr, String path) throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "pushObject(" + bdAddr + ", " + path + ")");
    		pushObjectNative (bdAddr, path);
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error pusing object", t);
    	}
    }
    
    public synchronized void pullVcard(String bdAddr) throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "pullVcard(" + bdAddr + ")");
    		pullVcardNative(bdAddr);
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error pulling vcard", t);
    	}
    }
    
    public synchronized void exchangeVcard(String bdAddr) throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "exchangeVcard(" + bdAddr + ")");
    		exchangeVcardNative(bdAddr);
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error exchanging vcard", t);
    	}
    }
    
    public synchronized void grantAccess(int grant, int type, String objName) throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "grantAccess(" + grant + ", " + type + ", "  + objName + ")");
    		grantAccessNative (grant, type, objName);
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error granting access", t);
    	}
    }
    
    public synchronized void setOwnerVcard (String path) throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "setOwnerVcard(" + path + ")");
    		setOwnerVcardNative (path);
    	}
    	catch (Throwable t) {
            Log.e(TAG, "Error setting owner vcard", t);
    	}
    }
    public synchronized void setExchangeFolder (String path)  throws RemoteException {
    	try {
	        if (V) Log.v(TAG, "setExchangeFolder(" + path + ")");
    		setExchangeFolderNative (path);
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

	private native void initializeDataNative();
	private native void cleanupDataNative();

	private native void enableOpcSessionNative();
	private native void closeOpcSessionNative();
	private native void closeOpsSessionNative();
	private native void pushObjectNative (String bdAddr, String path);
	private native void pullVcardNative (String bdAddr);
	private native void exchangeVcardNative (String bdAddr);
	private native void grantAccessNative (int grant, int type, String objName);
	private native void setOwnerVcardNative (String path);
	private native void setExchangeFolderNative (String path);

	/**
	 * Called once from the static block before any instance is built.
	 */
	private static native void classInitNative();

}
