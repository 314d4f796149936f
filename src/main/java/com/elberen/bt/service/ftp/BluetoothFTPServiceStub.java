/*
 * Binder stub for FTP clients; it declares no methods of its own and only keeps the context it was
 * created with.
 */
package com.elberen.bt.service.ftp;

import android.content.Context;

/**
 * Binder returned by FtpService. The FTP server itself runs as the managed BluetoothFTPService.
 */
public final class BluetoothFTPServiceStub extends IBluetoothFTPService.Stub {
    private Context mContext;

    public BluetoothFTPServiceStub(Context context) {
        mContext = context;
    }
}
