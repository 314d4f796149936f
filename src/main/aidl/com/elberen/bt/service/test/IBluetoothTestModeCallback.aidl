package com.elberen.bt.service.test;

/**
 * Callback registered with IBluetoothTestModeService
 */
interface IBluetoothTestModeCallback {
}
