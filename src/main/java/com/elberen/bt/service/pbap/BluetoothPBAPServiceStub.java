/*
 * A binder stub for the PBAP AIDL interface that only holds the Context it was given.
 */
package com.elberen.bt.service.pbap;

import android.content.Context;

/**
 * Binder returned by PbapService.
 */
public final class BluetoothPBAPServiceStub extends IBluetoothPBAPService.Stub {
    private Context mContext;

    public BluetoothPBAPServiceStub(Context context) {
        mContext = context;
    }
}
