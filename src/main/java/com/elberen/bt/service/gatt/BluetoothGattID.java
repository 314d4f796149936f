/*
 * Value type for a GATT attribute id that stores the UUID as raw type, lsb and msb fields and
 * converts between 16-bit and 128-bit forms on demand through the Bluetooth base UUID. Equality,
 * hashing and parceling all work on the five raw fields, so two ids match only when they were
 * built the same way.
 */
package com.elberen.bt.service.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Identifies a GATT attribute (service, characteristic, descriptor or application): its instance
 * id, its UUID (type 2 = 16-bit, 16 = 128-bit, as lsb/msb) and, for a service, its service type
 * (0 = primary). For a 16-bit id lsb holds the 16-bit value and msb is 0.
 */
public class BluetoothGattID implements Parcelable {
    /**
     * With BASE_UUID_LSB this forms the base UUID with its 16-bit slot, bits 32-47 of msb, left
     * zero.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L; // 0000xxxx-0000-1000-
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL; // 8000-00805F9B34FB

    private int mInstanceID;
    private int mUuidType;
    private long mLsb;
    private long mMsb;
    private int mServiceType;

    public BluetoothGattID(UUID uuid) {
        this(0, 16, uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(), 0);
    }

    public BluetoothGattID(int uuid16) {
        // The int widens into lsb unmasked; getUuid16() later keeps only its low 16 bits.
        this(0, 2, uuid16, 0, 0);
    }

    public BluetoothGattID(int instId, int uuidType, long lsb, long msb) {
        this(instId, uuidType, lsb, msb, 0);
    }

    public BluetoothGattID(long lsb, long msb, int uuidType) {
        this(0, uuidType, lsb, msb, 0);
    }

    public BluetoothGattID(int instId, int uuidType, long lsb, long msb, int serviceType) {
        mInstanceID = instId;
        mUuidType = uuidType;
        mLsb = lsb;
        mMsb = msb;
        mServiceType = serviceType;
    }

    public int getUuidType() {
        return mUuidType;
    }

    public long getLeastSignificantBits() {
        return mLsb;
    }

    public long getMostSignificantBits() {
        return mMsb;
    }

    /** The 128-bit UUID; a 16-bit id is placed in the Bluetooth base UUID. */
    public UUID getUuid() {
        // Example: a type-2 id 0x180D gives msb 0x0000180D00001000, so the UUID reads
        // 0000180d-0000-1000-8000-00805f9b34fb. Any other type returns the stored bits unchanged.
        if (mUuidType == 2)
            return new UUID(BASE_UUID_MSB | ((long) getUuid16() << 32), BASE_UUID_LSB);
        return new UUID(mMsb, mLsb);
    }

    /** The 16-bit UUID; of a 128-bit id, the 16 bits it holds in the base UUID. */
    public int getUuid16() {
        if (mUuidType == 2)
            return (int) (mLsb & 0xFFFF);
        // Takes bits 32-47 of msb whatever the other bits hold, so a 128-bit id outside the base
        // UUID still yields a number.
        return (int) ((mMsb >>> 32) & 0xFFFF);
    }

    public int getInstanceID() {
        return mInstanceID;
    }

    public int getServiceType() {
        return mServiceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BluetoothGattID)) return false;
        BluetoothGattID id = (BluetoothGattID) o;
        // A 16-bit id and a 128-bit id for the same UUID are not equal, because their raw type and
        // bits differ.
        return mInstanceID == id.mInstanceID && mUuidType == id.mUuidType && mLsb == id.mLsb
                && mMsb == id.mMsb && mServiceType == id.mServiceType;
    }

    @Override
    public int hashCode() {
        int h = mInstanceID;
        h = 31 * h + mUuidType;
        // Each long is folded to an int the way Long.hashCode does, which keeps hashCode
        // consistent with equals.
        h = 31 * h + (int) (mLsb ^ (mLsb >>> 32));
        h = 31 * h + (int) (mMsb ^ (mMsb >>> 32));
        return 31 * h + mServiceType;
    }

    @Override
    public String toString() {
        // Type-2 ids print as four hex digits, such as 0x180d; others print the full UUID.
        String uuid = (mUuidType == 2) ? String.format("0x%04x", getUuid16()) : getUuid().toString();
        return "BluetoothGattID[inst=" + mInstanceID + ", type=" + mUuidType + ", uuid=" + uuid
                + ", svcType=" + mServiceType + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order must match the argument order CREATOR passes to the five-argument
        // constructor.
        out.writeInt(mInstanceID);
        out.writeInt(mUuidType);
        out.writeLong(mLsb);
        out.writeLong(mMsb);
        out.writeInt(mServiceType);
    }

    public static final Parcelable.Creator<BluetoothGattID> CREATOR =
            new Parcelable.Creator<BluetoothGattID>() {
        public BluetoothGattID createFromParcel(Parcel in) {
            return new BluetoothGattID(in.readInt(), in.readInt(), in.readLong(), in.readLong(),
                    in.readInt());
        }

        public BluetoothGattID[] newArray(int size) {
            return new BluetoothGattID[size];
        }
    };
}
