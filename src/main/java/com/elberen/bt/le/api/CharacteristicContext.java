/*
 * Mutable holder with no behaviour. The constructor copies its six arguments unchanged into public
 * fields, and callers read and update those fields directly. The class does no checks or locking,
 * so a caller that shares an instance across threads must do its own locking.
 */
package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

/**
 * A characteristic waiting in the GATT service's queue to be added to the stack, with the number
 * of its descriptors still to be added (mDirtyDescNum) before the next one may go.
 */
public class CharacteristicContext {
    public int mSvcHandle;
    public BluetoothGattID mCharId;
    public int mPermissions;
    public int mCharProperty;
    public boolean mDirtyMask;
    public int mDirtyDescNum;

    public CharacteristicContext(int svcHandle, BluetoothGattID charId, int permissions,
            int charProperty, boolean dirtyMask, int dirtyDescNum) {
        mSvcHandle = svcHandle;
        mCharId = charId;
        mPermissions = permissions;
        mCharProperty = charProperty;
        mDirtyMask = dirtyMask;
        mDirtyDescNum = dirtyDescNum;
    }
}
