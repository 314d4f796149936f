package com.elberen.bt.service.avrcp;

/**
 * Binder interface for Bluetooth's AVRCP functionality
 */
interface IBluetoothAVRCPService {
    void enable();
    void disable();
}
