/*
 * Exposes GATT client and server operations to bound Android clients through an IBluetoothGatt
 * binder, and forwards every call to a BluetoothGattService backend. In onCreate the service
 * builds one stub, and the stub looks the backend up once from BluetoothServiceManager under
 * "bluetooth_gatt". onBind then hands the same stub to every client. Each stub method runs the
 * same steps: a BLUETOOTH permission check, then a silent return if the backend is null, then
 * delegation with the arguments unchanged. All methods return void, so results can reach a caller
 * only through the callback objects it passes to the register methods.
 */
package com.elberen.bt.app.system;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.le.api.IBleCharacteristicDataCallback;
import com.elberen.bt.le.api.IBleClientCallback;
import com.elberen.bt.le.api.IBleProfileEventCallback;
import com.elberen.bt.le.api.IBleServiceCallback;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.gatt.BluetoothGattCharDescrID;
import com.elberen.bt.service.gatt.BluetoothGattCharID;
import com.elberen.bt.service.gatt.BluetoothGattID;
import com.elberen.bt.service.gatt.BluetoothGattInclSrvcID;
import com.elberen.bt.service.gatt.BluetoothGattService;
import com.elberen.bt.service.gatt.IBluetoothGatt;

/**
 * A bound-only service: onBind is its only entry point, and all clients share one stub per service
 * instance.
 */
public class GattService extends Service
{
    /**
     * Used only by the GATTServer_ methods, which log each call at info level.
     */
    public static final String TAG = "GattService";

    /**
     * Set in onCreate and cleared in onDestroy. onBind relies on onCreate having already run,
     * which the Android service lifecycle provides.
     */
    private BluetoothGattServiceStub mBinder;

    @Override
    public void onCreate()
    {
        // The service passes itself as the Context, so later permission checks are made against
        // this service's context.
        mBinder = new BluetoothGattServiceStub(this);
    }

    @Override
    public void onDestroy()
    {
        // Drops this service's reference to the stub and, through it, to the backend. Clients that
        // are still bound keep whatever binder they already received.
        mBinder = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns the same binder object, so all clients share one stub and one backend
        // reference.
        return mBinder.asBinder();
    }

    /**
     * Defines the internal Gatt service RPC interface...
     */
    private final class BluetoothGattServiceStub extends IBluetoothGatt.Stub
    {
        /**
         * Assigned once in the constructor and never reassigned. If the lookup gives null, every
         * method below becomes a no-op for the life of this stub.
         */
        private BluetoothGattService mSvc;
        /**
         * The owning service, used only for the permission checks.
         */
        private final Context mContext;

        public BluetoothGattServiceStub(Context context)
        {
            mContext = context;

            // A null result passes the cast and is handled later by each method's null check. An
            // object of another type would throw ClassCastException here, during onCreate.
            mSvc = (BluetoothGattService)BluetoothServiceManager.getService("bluetooth_gatt"); //$NON-NLS-1$
        }

        /**
         * Registers a client and the callback that later delivers its results, since this call
         * itself returns nothing.
         */
        @Override
        public void registerApp(BluetoothGattID appID, IBleClientCallback callback)
        {
            // This check runs before the null check, so a caller without BLUETOOTH gets a
            // SecurityException even when there is no backend. Outside a binder call, the check
            // tests this process's own permissions.
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$

            // With no backend, the request is dropped without an exception or a callback, so the
            // caller sees the same result as a success.
            if(mSvc == null) return;

            mSvc.registerApp(appID, callback);
        }

        /**
         * The client interface byte is passed on unchanged. Nothing here checks that it was ever
         * registered.
         */
        @Override
        public void unregisterApp(byte clientIf)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.unregisterApp(clientIf);
        }

        /**
         * The address and action go to the backend as given. Neither is validated at this layer.
         */
        @Override
        public void setEncryption(String address, byte action)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.setEncryption(address, action);
        }

        /**
         * Interval and window are forwarded with no range checks, so any limits are enforced only
         * by the backend, if at all.
         */
        @Override
        public void setScanParameters(int scanInterval, int scanWindow)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.setScanParameters(scanInterval, scanWindow);
        }

        /**
         * Forwards a single on/off flag with no other state.
         */
        @Override
        public void filterEnable(boolean enable)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.filterEnable(enable);
        }

        /**
         * Like filterEnable, but carries an address type and address string, both passed through
         * unvalidated.
         */
        @Override
        public void filterEnableBDA(boolean enable, int addr_type,
                String address)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.filterEnableBDA(enable, addr_type, address);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#filterManufacturerData(int, byte[], byte[], byte[], byte[])
         */
        @Override
        public void filterManufacturerData(int company,
            byte[] company_mask,
            byte[] data_mask,
            byte[] data,
            byte[] p_pattern)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // The four arrays are forwarded as received. No length or null checks here tie the
            // masks to the data or the pattern.
            mSvc.filterManufacturerData(company, company_mask,
                    data_mask, data, p_pattern);
        }

        /**
         * The same arguments as filterManufacturerData, plus has_bda, addr_type and address. All
         * of them reach the backend unchanged.
         */
        @Override
        public void filterManufacturerDataBDA(int company,
            byte[] company_mask,
            byte[] data_mask,
            byte[] data,
            byte[] p_pattern,
            boolean has_bda,
            int addr_type,
            String address)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.filterManufacturerDataBDA(company, company_mask,
                    data_mask, data, p_pattern, has_bda, addr_type, address);
        }

        /**
         * Takes no arguments, so whatever scope it clears is decided entirely by the backend.
         */
        @Override
        public void clearManufacturerData()
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.clearManufacturerData();
        }

        /**
         * The duration goes to the backend unchecked, and so does the start flag, for both
         * starting and stopping.
         */
        @Override
        public void observe(boolean start, int duration)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            mSvc.observe(start, duration);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#open(byte, java.lang.String, boolean)
         */
        @Override
        public void open(byte clientif, String address, boolean isDirect)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // This call returns nothing, so the connId that close and the read/write methods need
            // cannot come from here. It has to reach the client some other way.
            mSvc.open(clientif, address, isDirect);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#close(byte, java.lang.String, int, boolean)
         */
        @Override
        public void close(byte clientIf, String address, int connId, boolean isDirect)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Takes both the client interface/address pair used by open and a connId. All four
            // values pass through unchanged.
            mSvc.close(clientIf, address, connId, isDirect);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#registerServiceDataCallback(int, com.elberen.bt.service.gatt.BluetoothGattID, java.lang.String, com.elberen.bt.le.api.IBleCharacteristicDataCallback)
         */
        @Override
        public void registerServiceDataCallback(int connId, BluetoothGattID svcUuid, String bdaddr,
                IBleCharacteristicDataCallback callback)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Registers a data callback for one service on one connection and peer address. The
            // callback object is the only route by which data flows back.
            mSvc.registerServiceDataCallback(connId, svcUuid, bdaddr, callback);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#searchService(int, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void searchService(int connId, BluetoothGattID serviceUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // The search is keyed by connId and service UUID. Any matches can be reported only
            // through a registered callback.
            mSvc.searchService(connId, serviceUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getFirstChar(int, com.elberen.bt.service.gatt.BluetoothGattID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getFirstChar(int connId, BluetoothGattID serviceId, BluetoothGattID condCharUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Starts a characteristic walk within a service. condCharUuid is forwarded as is, so
            // how it filters is up to the backend.
            mSvc.getFirstChar(connId, serviceId, condCharUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getNextChar(int, com.elberen.bt.service.gatt.BluetoothGattCharID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getNextChar(int connId, BluetoothGattCharID startCharId, BluetoothGattID condCharUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Takes a BluetoothGattCharID where getFirstChar takes a service BluetoothGattID, so
            // each step starts from a characteristic ID rather than a service ID.
            mSvc.getNextChar(connId, startCharId, condCharUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getFirstCharDescr(int, com.elberen.bt.service.gatt.BluetoothGattCharID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getFirstCharDescr(int connId, BluetoothGattCharID charId, BluetoothGattID condDescrUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Descriptor lookups take a characteristic ID, one level below getFirstChar.
            mSvc.getFirstCharDescr(connId, charId, condDescrUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getNextCharDescr(int, com.elberen.bt.service.gatt.BluetoothGattCharDescrID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getNextCharDescr(int connId, BluetoothGattCharDescrID descrId, BluetoothGattID condDescrUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Continues from a BluetoothGattCharDescrID, mirroring how getNextChar continues from
            // a BluetoothGattCharID.
            mSvc.getNextCharDescr(connId, descrId, condDescrUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getFirstIncludedService(int, com.elberen.bt.service.gatt.BluetoothGattID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getFirstIncludedService(int connId, BluetoothGattID srvcId, BluetoothGattID condSrvcUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Same first/next pattern, applied to included services.
            mSvc.getFirstIncludedService(connId, srvcId, condSrvcUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#getNextIncludedService(int, com.elberen.bt.service.gatt.BluetoothGattInclSrvcID, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void getNextIncludedService(int connId, BluetoothGattInclSrvcID startSrvcId,
                BluetoothGattID condSrvcUuid)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // The start point is a BluetoothGattInclSrvcID and is forwarded unchanged.
            mSvc.getNextIncludedService(connId, startSrvcId, condSrvcUuid);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#readChar(int, com.elberen.bt.service.gatt.BluetoothGattCharID, byte)
         */
        @Override
        public void readChar(int connId, BluetoothGattCharID charId, byte authReq)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // authReq is a raw byte passed straight through. Its meaning is defined only by the
            // backend.
            mSvc.readChar(connId, charId, authReq);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#readCharDescr(int, com.elberen.bt.service.gatt.BluetoothGattCharDescrID, byte)
         */
        @Override
        public void readCharDescr(int connId, BluetoothGattCharDescrID charDescr, byte authReq)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Same as readChar but for a descriptor ID. The value can reach the caller only
            // through a callback.
            mSvc.readCharDescr(connId, charDescr, authReq);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#writeCharValue(int, com.elberen.bt.service.gatt.BluetoothGattCharID, int, byte, byte[])
         */
        @Override
        public void writeCharValue(
            int connId,
            BluetoothGattCharID charId,
            int writeType,
            byte authReq,
            byte[] value)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // writeType and authReq are forwarded unchecked, and so is the value array, including
            // a null or empty one.
            mSvc.writeCharValue(connId, charId, writeType, authReq, value);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#writeCharDescrValue(int, com.elberen.bt.service.gatt.BluetoothGattCharDescrID, int, byte, byte[])
         */
        @Override
        public void writeCharDescrValue(int connId, BluetoothGattCharDescrID charDescr, int writeType,
                byte authReq, byte[] charDescrVal)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Mirrors writeCharValue for descriptors, with the same unchecked writeType, authReq
            // and value.
            mSvc.writeCharDescrValue(connId, charDescr, writeType, authReq, charDescrVal);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#sendIndConfirm(int, com.elberen.bt.service.gatt.BluetoothGattCharID)
         */
        @Override
        public void sendIndConfirm(int connId, BluetoothGattCharID charId)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Only connId and charId are sent, so which indication is being confirmed is left for
            // the backend to match.
            mSvc.sendIndConfirm(connId, charId);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#prepareWrite(int, com.elberen.bt.service.gatt.BluetoothGattCharID, int, int, byte[])
         */
        @Override
        public void prepareWrite(int connId, BluetoothGattCharID charId, int offset, int len, byte[] value)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // offset and len travel apart from value. Nothing here checks that len matches
            // value.length or that offset is in range.
            mSvc.prepareWrite(connId, charId, offset, len, value);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#executeWrite(int, boolean)
         */
        @Override
        public void executeWrite(int connId, boolean isExecute)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // A single boolean for the whole connection. Per-characteristic data goes only through
            // prepareWrite.
            mSvc.executeWrite(connId, isExecute);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#registerForNotifications(byte, java.lang.String, com.elberen.bt.service.gatt.BluetoothGattCharID)
         */
        @Override
        public void registerForNotifications(byte clientIf, String address, BluetoothGattCharID charId)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Keyed by client interface and address rather than connId, unlike the read and write
            // calls.
            mSvc.registerForNotifications(clientIf, address, charId);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#deregisterForNotifications(byte, java.lang.String, com.elberen.bt.service.gatt.BluetoothGattCharID)
         */
        @Override
        public void deregisterForNotifications(byte clientIf, String address, BluetoothGattCharID charId)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;

            // Takes the same key triple as registerForNotifications, so a caller must pass
            // matching values to undo a registration.
            mSvc.deregisterForNotifications(clientIf, address, charId);
        }

        /* Server Interface */

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_Open(byte, java.lang.String, boolean)
         */
        @Override
        public void GATTServer_Open(byte serIf, String address, boolean isDirect)
        {

            // The log line is written before the permission check, so denied calls still leave an
            // info entry in the log.
            Log.i(TAG, "GATTServer_Open");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // The server interface byte, address and isDirect flag go through unchanged.
            mSvc.GATTServer_Open(serIf, address, isDirect);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_CancelOpen(byte, java.lang.String, boolean)
         */
        @Override
        public void GATTServer_CancelOpen(byte serIf, String address, boolean isDirect)
        {
            Log.i(TAG, "GATTServer_CancelOpen");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Takes the same arguments as GATTServer_Open, passed through unchanged.
            mSvc.GATTServer_CancelOpen(serIf, address, isDirect);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_Close(int)
         */
        @Override
        public void GATTServer_Close(int connId)
        {
            // The logged text uses lowercase "close", so a log search for the exact method name
            // will not find it.
            Log.i(TAG, "GATTServer_close");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            mSvc.GATTServer_Close(connId);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_CreateService(byte, com.elberen.bt.service.gatt.BluetoothGattID, int)
         */
        @Override
        public void GATTServer_CreateService(byte ser_if, BluetoothGattID svcId, int num_handles)
        {
            Log.i(TAG, "GATTServer_CreateService");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // num_handles is forwarded unchecked. Any handle allocation happens only in the
            // backend.
            mSvc.GATTServer_CreateService(ser_if, svcId, num_handles);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_AddIncludedService(int, int)
         */
        @Override
        public void GATTServer_AddIncludedService(int svc_handle, int included_svc_handle)
        {
            Log.i(TAG, "GATTServer_AddIncludedService");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Both values are plain handle ints, with no check here that either refers to an
            // existing service.
            mSvc.GATTServer_AddIncludedService(svc_handle, included_svc_handle);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_AddCharacteristic(int, com.elberen.bt.service.gatt.BluetoothGattID, int, int, boolean, int)
         */
        @Override
        public void GATTServer_AddCharacteristic(int svc_handle, BluetoothGattID charId,
                int permissions, int char_property, boolean dirty_mask, int dirty_desc_num)
        {
            Log.i(TAG, "GATTServer_AddCharacteristic");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // permissions, char_property and the dirty fields are forwarded as raw values without
            // validation.
            mSvc.GATTServer_AddCharacteristic(svc_handle, charId, permissions,
                    char_property, dirty_mask, dirty_desc_num);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_AddCharDescriptor(int, int, com.elberen.bt.service.gatt.BluetoothGattID)
         */
        @Override
        public void GATTServer_AddCharDescriptor(int svc_handle, int permissions, BluetoothGattID descId)
        {
            // The logged text says AddCharacteristicDescriptor, which differs from the method
            // name.
            Log.i(TAG, "GATTServer_AddCharacteristicDescriptor");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            mSvc.GATTServer_AddCharDescriptor(svc_handle, permissions, descId);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_DeleteService(int)
         */
        @Override
        public void GATTServer_DeleteService(int svc_handle)
        {
            Log.i(TAG, "GATTServer_DeleteService");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Deletes by handle alone. There is no check here on whether the service is still
            // started.
            mSvc.GATTServer_DeleteService(svc_handle);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_StartService(int, byte)
         */
        @Override
        public void GATTServer_StartService(int svc_handle, byte sup_transport)
        {
            Log.i(TAG, "GATTServer_StartService");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // sup_transport is passed as a raw byte.
            mSvc.GATTServer_StartService(svc_handle, sup_transport);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_StopService(int)
         */
        @Override
        public void GATTServer_StopService(int svcHandle)
        {
            Log.i(TAG, "GATTServer_StopService");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // The handle is passed unchanged. Nothing at this layer ties it to an earlier start
            // call.
            mSvc.GATTServer_StopService(svcHandle);
        }

        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_HandleValueIndication(int, int, byte[])
         */
        @Override
        public void GATTServer_HandleValueIndication(int connId, int attr_handle, byte[] val)
        {
            Log.i(TAG, "GATTServer_HandleValueIndication");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // The attribute handle and value go to the backend as given, with no length check on
            // val.
            mSvc.GATTServer_HandleValueIndication(connId, attr_handle, val);

        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_HandleValueNotification(int, int, byte[])
         */
        @Override
        public void GATTServer_HandleValueNotification(int connId, int attr_handle, byte[] val)
        {
            Log.i(TAG, "GATTServer_HandleValueNotification");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // The argument list matches the indication call. Only the backend call differs.
            mSvc.GATTServer_HandleValueNotification(connId, attr_handle, val);

        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#GATTServer_SendRsp(int, int, byte, int, int, byte[], byte, boolean)
         */
        @Override
        public void GATTServer_SendRsp(int conn_id,
            int trans_id,
            byte response_status,
            int handle,
            int offset,
            byte[] val,
            byte auth_req,
            boolean write_req)
        {
            Log.i(TAG, "GATTServer_SendRsp");

            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // All eight response fields are forwarded unchanged. Nothing here matches trans_id
            // against a pending request.
            mSvc.GATTServer_SendRsp(conn_id, trans_id, response_status,
                    handle, offset, val, auth_req, write_req);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#registerServerServiceCallback(com.elberen.bt.service.gatt.BluetoothGattID, com.elberen.bt.service.gatt.BluetoothGattID, com.elberen.bt.le.api.IBleServiceCallback)
         */
        @Override
        public void registerServerServiceCallback(BluetoothGattID serviceUuid, BluetoothGattID appUuid,
                IBleServiceCallback callback)
        {
            // Unlike the other server-side methods, the callback registration calls write no log
            // line.
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Registers by two UUIDs, but unregisterServerServiceCallback takes an int handle
            // instead.
            mSvc.registerServerServiceCallback(serviceUuid, appUuid, callback);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#unregisterServerServiceCallback(int)
         */
        @Override
        public void unregisterServerServiceCallback(int svcHandle)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Removal is keyed by service handle, so the caller needs a handle obtained after
            // registration.
            mSvc.unregisterServerServiceCallback(svcHandle);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#registerServerProfileCallback(com.elberen.bt.service.gatt.BluetoothGattID, com.elberen.bt.le.api.IBleProfileEventCallback)
         */
        @Override
        public void registerServerProfileCallback(BluetoothGattID appUuuid, IBleProfileEventCallback callback)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // The callback is tied to an app UUID. Profile events can reach the caller only
            // through this callback object.
            mSvc.registerServerProfileCallback(appUuuid, callback);
        }
        /* (non-Javadoc)
         * @see com.elberen.bt.service.gatt.IBluetoothGatt#unregisterServerProfileCallback(int)
         */
        @Override
        public void unregisterServerProfileCallback(int serIf)
        {
            mContext.enforceCallingOrSelfPermission(Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission"); //$NON-NLS-1$
            if(mSvc == null) return;
            // Unregisters by server interface int rather than by the app UUID used to register.
            mSvc.unregisterServerProfileCallback(serIf);
        }
    }
}
