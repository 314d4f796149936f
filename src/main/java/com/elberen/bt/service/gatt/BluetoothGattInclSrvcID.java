/*
 * Parcelable pair of GATT ids that names a service included in another; it parcels as the
 * including service's record followed by the included one's.
 */
package com.elberen.bt.service.gatt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies an included service: the id of the service that includes it and its own id.
 */
public class BluetoothGattInclSrvcID implements Parcelable {
    private BluetoothGattID mSrvcId;
    private BluetoothGattID mInclSrvcId;

    public BluetoothGattInclSrvcID(BluetoothGattID srvcId, BluetoothGattID inclSrvcId) {
        mSrvcId = srvcId;
        mInclSrvcId = inclSrvcId;
    }

    public BluetoothGattID getSrvcId() {
        return mSrvcId;
    }

    public BluetoothGattID getInclSrvcId() {
        return mInclSrvcId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Both ids must be non-null; the including service goes first, as CREATOR reads it.
        mSrvcId.writeToParcel(out, flags);
        mInclSrvcId.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<BluetoothGattInclSrvcID> CREATOR =
            new Parcelable.Creator<BluetoothGattInclSrvcID>() {
        public BluetoothGattInclSrvcID createFromParcel(Parcel in) {
            // Left-to-right argument evaluation makes the first record read the including service
            // and the second the included one.
            return new BluetoothGattInclSrvcID(BluetoothGattID.CREATOR.createFromParcel(in),
                    BluetoothGattID.CREATOR.createFromParcel(in));
        }

        public BluetoothGattInclSrvcID[] newArray(int size) {
            return new BluetoothGattInclSrvcID[size];
        }
    };
}
