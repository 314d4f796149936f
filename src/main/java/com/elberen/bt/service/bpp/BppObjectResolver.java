/*
 * Parcelable that carries no fields. Nothing is written to the parcel, and createFromParcel
 * returns a new empty instance without reading. Only the object's type survives the binder
 * crossing.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable handed with a print job across the printer service binder.
 */
public class BppObjectResolver implements Parcelable {

  public static final Parcelable.Creator<BppObjectResolver> CREATOR = new Parcelable.Creator<BppObjectResolver>() {
      public BppObjectResolver createFromParcel(Parcel in) {
          return new BppObjectResolver();
      }

      public BppObjectResolver[] newArray(int size) {
          return new BppObjectResolver[size];
      }
  };

  public int describeContents() {
      return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
  }
}
