/*
 * Parcelable pair of GATT ids that names a characteristic within its service; it parcels as the
 * two BluetoothGattID records in sequence.
 */
package com.elberen.bt.service.gatt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a characteristic: the id of its service and its own id.
 */
public class BluetoothGattCharID implements Parcelable {
    private BluetoothGattID mSrvcId;
    private BluetoothGattID mCharId;

    public BluetoothGattCharID(BluetoothGattID srvcId, BluetoothGattID charId) {
        mSrvcId = srvcId;
        mCharId = charId;
    }

    public BluetoothGattID getSrvcId() {
        return mSrvcId;
    }

    public BluetoothGattID getCharId() {
        return mCharId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Both ids must be non-null; service first, then characteristic, the order CREATOR reads.
        mSrvcId.writeToParcel(out, flags);
        mCharId.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<BluetoothGattCharID> CREATOR =
            new Parcelable.Creator<BluetoothGattCharID>() {
        public BluetoothGattCharID createFromParcel(Parcel in) {
            // Arguments evaluate left to right, so the first record read becomes the service id
            // and the second the characteristic id.
            return new BluetoothGattCharID(BluetoothGattID.CREATOR.createFromParcel(in),
                    BluetoothGattID.CREATOR.createFromParcel(in));
        }

        public BluetoothGattCharID[] newArray(int size) {
            return new BluetoothGattCharID[size];
        }
    };
}
