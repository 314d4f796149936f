/*
 * Exposes a bound Android service whose binder forwards Bluetooth SAP requests from other
 * processes to a service object looked up under the name "bluetooth_sap". Each binder method first
 * checks the caller's permission, then delegates only if the lookup found a service. BLUETOOTH is
 * required for callback registration and disconnect, and BLUETOOTH_ADMIN for enable and disable.
 */
package com.elberen.bt.app.system;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.sap.BluetoothSAPService;
import com.elberen.bt.service.sap.IBluetoothSAPCallback;
import com.elberen.bt.service.sap.IBluetoothSAPService;

public class SapService extends Service {

    private static final boolean D = true;
    public static final String TAG = "SapAppService";
    
    /**
     * Built once in the constructor, so every client that binds shares this stub and the service
     * it looked up.
     */
    private final BluetoothSAPServiceStub mBinder;
    
    public SapService() {
        super();
        // The service itself is the Context, which lets the stub check permissions of incoming
        // binder callers.
        mBinder = new BluetoothSAPServiceStub(this);
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "onBind");
        // Every bind returns the same instance.
        return mBinder;
    }
    
    private static final class BluetoothSAPServiceStub extends IBluetoothSAPService.Stub {
        private static final String TAG = "BluetoothSAPService";
        
        private Context mContext;
        private BluetoothSAPService mSvc;
        
        public BluetoothSAPServiceStub(final Context context) {
            mContext = context;
            // Looked up only once, at construction. If this yields null, each method below still
            // checks permissions but then silently does nothing.
            mSvc = (BluetoothSAPService) BluetoothServiceManager.getService("bluetooth_sap");
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.sap.IBluetoothSAPService#registerCallback(com.elberen.bt.service.sap.IBluetoothSAPCallback)
         */
        public synchronized void registerCallback(final IBluetoothSAPCallback cb)
                throws RemoteException {
            // Throws SecurityException when neither the calling process nor this one holds the
            // permission, so the delegate is reached only by permitted callers.
            mContext.enforceCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            // The methods are synchronized on the stub, so concurrent binder threads reach the
            // delegate one call at a time.
            if (mSvc != null) {
                mSvc.registerCallback(cb);
            }
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.sap.IBluetoothSAPService#unregisterCallback(com.elberen.bt.service.sap.IBluetoothSAPCallback)
         */
        public synchronized void unregisterCallback(final IBluetoothSAPCallback cb)
                throws RemoteException {
            mContext.enforceCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if (mSvc != null) {
                mSvc.unregisterCallback(cb);
            }
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.sap.IBluetoothSAPService#enable()
         */
        public synchronized void enable() {
            // Turning the service on or off needs BLUETOOTH_ADMIN rather than plain BLUETOOTH.
            mContext.enforceCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_ADMIN,
                    "Need BLUETOOTH_ADMIN permission");
            if (mSvc != null) {
                mSvc.enable();
            }
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.sap.IBluetoothSAPService#disable()
         */
        public synchronized void disable() {
            mContext.enforceCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_ADMIN,
                    "Need BLUETOOTH_ADMIN permission");
            if (mSvc != null) {
                mSvc.disable();
            }
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.sap.IBluetoothSAPService#disconnect(byte)
         */
        public synchronized void disconnect(final byte type) {
            mContext.enforceCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if (mSvc != null) {
                // The type byte is passed through unchanged, so its meaning is set by the
                // delegate.
                mSvc.disconnect(type);
            }
        }
    }

}
