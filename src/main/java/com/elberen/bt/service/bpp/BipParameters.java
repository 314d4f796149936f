/*
 * Parcelable with no state. writeToParcel writes nothing, and createFromParcel reads nothing and
 * returns a fresh empty instance. Only the type crosses the binder.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable handed with a print job across the printer service binder.
 */
public class BipParameters implements Parcelable {

  public static final Parcelable.Creator<BipParameters> CREATOR = new Parcelable.Creator<BipParameters>() {
      public BipParameters createFromParcel(Parcel in) {
          return new BipParameters();
      }

      public BipParameters[] newArray(int size) {
          return new BipParameters[size];
      }
  };

  public int describeContents() {
      return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
  }
}
