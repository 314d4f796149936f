package com.elberen.bt.service.sap;

import com.elberen.bt.service.sap.IBluetoothSAPCallback;

/**
 * Binder interface for Bluetooth's SAP functionality
 */
interface IBluetoothSAPService {
    void registerCallback(IBluetoothSAPCallback cb);
    void unregisterCallback(IBluetoothSAPCallback cb);
    void enable();
    void disable();
    void disconnect(byte type);
}
