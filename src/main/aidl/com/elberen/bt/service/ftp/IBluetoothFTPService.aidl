package com.elberen.bt.service.ftp;

/**
 * Binder interface of the FTP app service
 */
interface IBluetoothFTPService {
}
