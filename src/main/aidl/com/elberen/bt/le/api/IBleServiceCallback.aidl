package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

/**
 * Events of one local GATT server service: its creation, attributes and remote clients' requests.
 */
interface IBleServiceCallback {
    void onServiceRegistered(byte status, in BluetoothGattID srvcId);
    void onServiceCreated(byte status, int srvcHandle);
    void onIncludedServiceAdded(byte status, int inclSrvcHandle);
    void onCharacteristicAdded(byte status, in BluetoothGattID charId, int charHdl);
    void onCharacteristicDescrAdded(byte status, in BluetoothGattID descId, int descHdl);
    void onServiceDeleted(byte status);
    void onServiceStarted(byte status);
    void onServiceStopped(byte status);
    void onHandleValueIndicationCompleted(byte status, int attrHandle);
    void onHandleValueNotificationCompleted(byte status, int attrHandle);
    void onResponseSendCompleted(byte status, int attrHandle);
    void onAttributeRequestRead(String address, int connId, int transId, int attrHandle,
            int offset, boolean isLong);
    void onAttributeRequestWrite(String address, int connId, int transId, int attrHandle,
            boolean isPrep, int len, boolean needRsp, int offset, in byte[] data);
    void onAttributeExecWrite(String address, int connId, int transId, int execWrite);
}
