/*
 * Runs an Android bound service that hands clients an IMapService binder and passes each call on
 * to the MAP service owned by the Bluetooth stack. onCreate builds the stub. The stub looks up the
 * MapEventLoop registered under "bluetooth_map" and keeps its map service. Each binder method
 * first enforces the BLUETOOTH permission. It then forwards its arguments unchanged, or logs an
 * error and does nothing when no map service was found. onBind hands out the stub, onDestroy and
 * finalize drop it, and a debug counter tracks how many instances have been constructed but not
 * yet finalized.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.map.FolderInfo;
import com.elberen.bt.service.map.IMapCallback;
import com.elberen.bt.service.map.IMapService;
import com.elberen.bt.service.map.MapEventLoop;
import com.elberen.bt.service.map.MessageInfo;

public class MapService extends Service {
    public static final String TAG = "MAP.MAPAppService";
    /**
     * Gates both the debug logging and every REF_COUNT update; with it false, the counter stays at
     * 0.
     */
    private static final boolean D = true;
    /**
     * Static, so it is shared by all instances of this service; only the constructor and finalize
     * change it.
     */
    private static int REF_COUNT = 0;
    /**
     * Null until onCreate succeeds and again after onDestroy; onBind returns whatever it holds at
     * that moment, including null.
     */
    private MapServiceStub mBinder;
    
    /**
     * Static nested class, so the stub holds the service only through mContext, not as an implicit
     * outer reference.
     */
    private static final class MapServiceStub extends IMapService.Stub {
        /**
         * Resolved once, in the constructor. If the event loop was missing then, it stays null for
         * the stub's whole life and every call below becomes a logged no-op, even if the map
         * service appears later.
         */
        private com.elberen.bt.service.map.MapService mSvc = null;
        private Context mContext = null;
        
        public MapServiceStub(Context c){ 
            mContext = c;
            // The cast assumes the object registered under this name is a MapEventLoop. A
            // ClassCastException here reaches the Throwable catch in onCreate and leaves mBinder
            // null.
            MapEventLoop mEventLoop = ((MapEventLoop)BluetoothServiceManager.getService("bluetooth_map"));        
            if(mEventLoop != null){            
                mSvc = mEventLoop.getMapService();        
            }            
        }
        
        public void disableProvider(String providerId, String datasourceId, String datasourceName) throws RemoteException {

            // Throws SecurityException when the caller lacks BLUETOOTH. This runs before the mSvc
            // check, so an unauthorized caller gets the exception rather than the silent log path.
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call disableProvider");
            }else{
                mSvc.disableProvider(providerId, datasourceId, datasourceName);
            }
        }

        public void enableProvider(String providerId, String datasourceId, String datasourceName) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");            
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call enableProvider");                
            }else{
                mSvc.enableProvider(providerId, datasourceId, datasourceName);
            }
        }

        /**
         * Yields null both when the map service is missing and whenever mSvc itself returns null,
         * so callers must handle a null array.
         */
        public String[] enumRegisteredProviders() throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            String[] retVal = null;
            
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call enumRegisteredProviders");
            }else{
                retVal = mSvc.enumRegisteredProviders();
            }
            
            return retVal;
        }

        /**
         * All arguments, including the folders array, pass through in the same order with no
         * checks; validation, if any, is left to mSvc.
         */
        public void folderListingResponse(int request_id, String provider_id, String datasource_id, String folder_path, byte response, FolderInfo[] folders) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call folderListingResponse");
            }else{
                mSvc.folderListingResponse(request_id, provider_id, datasource_id, folder_path, response, folders);
            }            
        }

        public void getMsgResponse(int request_id, String provider_id, String datasource_id, String message_id, byte status, String msg_file_path) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call getMsgResponse");
            }else{
                mSvc.getMsgResponse(request_id, provider_id, datasource_id, message_id, status, msg_file_path);
            }            
        }

        /**
         * The byte and String arguments go through unchanged, so their encoding is whatever mSvc
         * expects.
         */
        public void msgListingResponse(int request_id, String provider_id, String datasource_id, String parent_path, byte response, String mse_time, byte is_unread, MessageInfo[] messages) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call msgListingResponse");
            }else{
                mSvc.msgListingResponse(request_id, provider_id, datasource_id, parent_path, response, mse_time, is_unread, messages);
            }            

        }

        public void msgPushResponse(int request_id, String provider_id, String datasource_id, String handle, byte response, String msg_folder) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call msgPushResponse");
            }else{
                mSvc.msgPushResponse(request_id, provider_id, datasource_id, handle, response, msg_folder);
            }            

        }

        public void notifyClient(String provider_id, String datasource_id, byte notification_type, String handle, String folder, String old_folder, byte msg_type) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call notifyClient");
            }else{
                mSvc.notifyClient(provider_id, datasource_id, notification_type, handle, folder, old_folder, msg_type);
            }            

        }

        public void notifyRegistrationResponse(int request_id, String provider_id, String datasource_id, byte status) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call notifyRegistrationResponse");
            }else{
                mSvc.notifyRegistrationResponse(request_id, provider_id, datasource_id, status);
            }            

        }
        
        /**
         * Like the others, an absent map service makes this call return normally without
         * disconnecting anything.
         */
        public void disconnect(String bda, String providerID, String datasourceID) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call notifyRegistrationResponse");
            }else{
                mSvc.disconnect(bda, providerID, datasourceID);
            }            

        }

        /**
         * The callback goes straight to mSvc; the stub keeps no reference to it, so unregistering
         * is up to mSvc.
         */
        public void registerDSProvider(byte provider_type, String provider_id, String provider_display_name, String datasource_id, String friendly_name, boolean feature_message_filter, boolean feature_message_offset_browsing, String[] folder_mappings, IMapCallback callback) throws RemoteException {        
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call registerDSProvider");
            }else{
                mSvc.registerDSProvider(provider_type, provider_id, provider_display_name, datasource_id, friendly_name, feature_message_filter, feature_message_offset_browsing, folder_mappings, callback);
            }            

        }

        public void setMsgStatusResponse(int request_id, String provider_id, String datasource_id, byte status_indicator, byte status_value, String handle, String msg_folder) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call setMsgStatusResponse");
            }else{
                mSvc.setMsgStatusResponse(request_id, provider_id, datasource_id, status_indicator, status_value, handle, msg_folder);
            }            

        }

        public void startMSEInstance(String provider_id, String provider_ds_id) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call startMSEInstance");
            }else{
                mSvc.startMSEInstance(provider_id, provider_ds_id);
            }            

        }

        public void stopMSEInstance(String provider_id, String provider_ds_id) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call stopMSEInstance");
            }else{
                mSvc.stopMSEInstance(provider_id, provider_ds_id);
            }            

        }

        public void unregisterDSProvider(String provider_id, String provider_ds_id) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call unregisterDSProvider");
            }else{
                mSvc.unregisterDSProvider(provider_id, provider_ds_id);
            }            

        }
       
        /**
         * Returns false both when mSvc reports failure and when the map service is missing, so a
         * false result alone cannot tell the two apart.
         */
        public boolean deleteFile(String path) throws RemoteException {
            mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH,
                    "Need BLUETOOTH permission");
            
            boolean retVal = false;
            
            if(mSvc == null){
                Log.e(TAG, "Service not available. Unable to call unregisterDSProvider");
            }else{
                retVal = mSvc.deleteFile(path);
            }   
            
            return retVal;
        }
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (D) Log.d(TAG, "Binding service...");
        // Every bind gets the same stub instance created in onCreate.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (D) Log.d(TAG, "Unbinding service...");
        // The Service default returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }

    @Override
    public synchronized void onCreate() {
        if (D) Log.d(TAG, "Starting service...");
         
        try{
            // super.onCreate runs before the stub is built. Any Throwable is caught and only
            // logged, so the service keeps running with mBinder null and binds receive null.
            super.onCreate();
            mBinder = new MapServiceStub(this);
        }catch (Throwable t) {
            Log.e(TAG, "Error while enabling printer service", t);
        }
    }
    
    @Override
    public synchronized void onDestroy() {
        if (D) Log.d(TAG, "Destroying service...");
        
        try{
            // Only the reference is dropped; the stub and the map service it points to get no
            // shutdown call here.
            if (mBinder != null) {
                mBinder = null;
            }
    
            super.onDestroy();
        }catch (Throwable t) {
            Log.e(TAG, "Error while destroying printer service", t);
        }
    }

    /**
     * The constructor does nothing beyond the debug count; all setup waits for onCreate.
     */
    public MapService(){
        if (D) {
            REF_COUNT++;
            Log.d(TAG, "constructor(): REF_COUNT=" + REF_COUNT);
        }      
    }
    
    /**
     * Undoes the constructor's count. It then clears mBinder under the instance lock, and calls
     * super.finalize last so the superclass cleanup still runs.
     */
    protected void finalize() throws Throwable {
        if (D) {
            REF_COUNT--;
            Log.d(TAG, "finalize(): REF_COUNT=" + REF_COUNT);
        }

        synchronized (this) {
            if (mBinder != null) {
                mBinder = null;
            }
        }

        super.finalize();
    }
}
