// Stand-in for Google Vision's Barcode (a camera barcode reader, not available here): carries the read value.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readString());
        }

        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
