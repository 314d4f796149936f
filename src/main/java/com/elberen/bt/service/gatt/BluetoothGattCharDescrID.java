/*
 * Parcelable triple of GATT ids that names a descriptor by the service and characteristic above
 * it. It parcels by writing the three BluetoothGattID records back to back, and the creator reads
 * them back in the same order.
 */
package com.elberen.bt.service.gatt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a characteristic descriptor: the ids of its service, its characteristic and its own.
 */
public class BluetoothGattCharDescrID implements Parcelable {
    private BluetoothGattID mSrvcId;
    private BluetoothGattID mCharId;
    private BluetoothGattID mDescrId;

    public BluetoothGattCharDescrID(BluetoothGattID srvcId, BluetoothGattID charId,
            BluetoothGattID descrId) {
        mSrvcId = srvcId;
        mCharId = charId;
        mDescrId = descrId;
    }

    public BluetoothGattID getSrvcId() {
        return mSrvcId;
    }

    public BluetoothGattID getCharId() {
        return mCharId;
    }

    public BluetoothGattID getDescrId() {
        return mDescrId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All three ids must be non-null; the order service, characteristic, descriptor is the
        // order CREATOR reads.
        mSrvcId.writeToParcel(out, flags);
        mCharId.writeToParcel(out, flags);
        mDescrId.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<BluetoothGattCharDescrID> CREATOR =
            new Parcelable.Creator<BluetoothGattCharDescrID>() {
        public BluetoothGattCharDescrID createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take the records in the
            // order writeToParcel wrote them.
            return new BluetoothGattCharDescrID(BluetoothGattID.CREATOR.createFromParcel(in),
                    BluetoothGattID.CREATOR.createFromParcel(in),
                    BluetoothGattID.CREATOR.createFromParcel(in));
        }

        public BluetoothGattCharDescrID[] newArray(int size) {
            return new BluetoothGattCharDescrID[size];
        }
    };
}
