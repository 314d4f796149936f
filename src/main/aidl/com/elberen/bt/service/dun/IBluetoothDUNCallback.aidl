package com.elberen.bt.service.dun;

/**
 * Callback registered with IBluetoothDUNService
 */
interface IBluetoothDUNCallback {
}
