package com.elberen.bt.service.sap;

/**
 * Callback registered with IBluetoothSAPService
 */
interface IBluetoothSAPCallback {
}
