/*
 * Plain holder with public fields set by the constructor. getServiceInstId reads the instance id
 * from the stored service id.
 */
package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

/**
 * What the GATT service keeps of one local server service: its id, the id of the application
 * that registered it and the service's callback.
 */
public class GattServerContext {
    public BluetoothGattID mSvcUuid;
    public BluetoothGattID mAppUuid;
    public IBleServiceCallback mCallback;

    public GattServerContext(BluetoothGattID svcUuid, BluetoothGattID appUuid,
            IBleServiceCallback callback) {
        mSvcUuid = svcUuid;
        mAppUuid = appUuid;
        mCallback = callback;
    }

    /**
     * The value comes from mSvcUuid, so it follows any later change to that field.
     */
    public int getServiceInstId() {
        return mSvcUuid.getInstanceID();
    }
}
