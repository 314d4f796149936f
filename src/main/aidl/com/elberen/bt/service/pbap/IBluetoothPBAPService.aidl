package com.elberen.bt.service.pbap;

/**
 * Binder interface of the PBAP app service
 */
interface IBluetoothPBAPService {
}
