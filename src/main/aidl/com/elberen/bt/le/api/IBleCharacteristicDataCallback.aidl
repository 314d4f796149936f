package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

/**
 * Events of one remote GATT service a client registered for: attribute discovery, reads, writes
 * and notifications.
 */
interface IBleCharacteristicDataCallback {
    void onGetFirstCharacteristic(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID);
    void onGetNextCharacteristic(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID);
    void onGetFirstCharacteristicDescriptor(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, in BluetoothGattID descriptorId);
    void onGetNextCharacteristicDescriptor(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, in BluetoothGattID descriptorId);
    void onGetFirstIncludedService(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID inclsvcId);
    void onGetNextIncludedService(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID inclsvcId);
    void onReadCharacteristicValue(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, in byte[] data);
    void onReadCharDescriptorValue(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, in BluetoothGattID descriptorId, in byte[] data);
    void onWriteCharValue(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID);
    void onWriteCharDescrValue(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, in BluetoothGattID descriptorId);
    void onRegForNotifications(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID);
    void onUnregisterNotifications(int connId, int status, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID);
    void onNotify(int connId, String address, in BluetoothGattID svcId,
            in BluetoothGattID characteristicID, boolean isNotify, in byte[] data);
}
