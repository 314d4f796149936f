package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

/**
 * Events of a GATT client application: registration, link and service search.
 */
interface IBleClientCallback {
    void onAppRegistered(byte status, byte clientIf);
    void onAppDeregistered(byte clientIf);
    void onConnected(String address, int connId);
    void onDisconnected(int connId, String address);
    void onSearchResult(int connId, in BluetoothGattID srvcId);
    void onSearchCompleted(int connId, int status);
}
