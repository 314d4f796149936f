/*
 * Parcelable with no state. writeToParcel writes nothing, and createFromParcel reads nothing and
 * returns a new empty instance. Only the type reaches the other side.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable handed with a print job across the printer service binder.
 */
public class BppParameters implements Parcelable {

  public static final Parcelable.Creator<BppParameters> CREATOR = new Parcelable.Creator<BppParameters>() {
      public BppParameters createFromParcel(Parcel in) {
          return new BppParameters();
      }

      public BppParameters[] newArray(int size) {
          return new BppParameters[size];
      }
  };

  public int describeContents() {
      return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
  }
}
