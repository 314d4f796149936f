/*
 * A Parcelable pair of test mode and radio channel, so the pair can cross a binder call.
 * writeToParcel and CREATOR must keep the same field order: mode first, then channel.
 */
package com.elberen.bt.service.test;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of a Tx or Rx test, handed to the stack by Set_Tx_Rx_Test.
 */
public final class TxRxTestParams implements Parcelable {
    /**
     * One of BluetoothTestModeService's ENABLE/DISABLE_TX_TEST_MODE or ENABLE/DISABLE_RX_TEST_MODE.
     */
    public int mode;

    /**
     * Radio channel of the test, 0 to 78.
     */
    public int channel;

    public TxRxTestParams(int mode, int channel) {
        this.mode = mode;
        this.channel = channel;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode);
        out.writeInt(channel);
    }

    public static final Parcelable.Creator<TxRxTestParams> CREATOR =
        new Parcelable.Creator<TxRxTestParams>() {
            public TxRxTestParams createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the first readInt becomes mode and
                // the second becomes channel, matching writeToParcel.
                return new TxRxTestParams(in.readInt(), in.readInt());
            }

            public TxRxTestParams[] newArray(int size) {
                return new TxRxTestParams[size];
            }
        };
}
