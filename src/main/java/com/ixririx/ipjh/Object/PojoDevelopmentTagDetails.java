/*
 * Pairs a name with a list of tag names and can travel as either Serializable or Parcelable. The
 * two routes differ: Java serialization covers both fields, provided the list elements are
 * serializable, while the Parcel route writes and reads only the name.
 */
package com.ixririx.ipjh.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class PojoDevelopmentTagDetails implements Serializable, Parcelable {
    private String name;
    private ArrayList<PojoDevelopmentTagNames> tags;

    public PojoDevelopmentTagDetails (String name, ArrayList<PojoDevelopmentTagNames> tags) {
        this.name = name;
        this.tags = tags;
    }

    /**
     * Reads back only what writeToParcel wrote, the name, so tags stays null on an object rebuilt
     * from a Parcel.
     */
    protected PojoDevelopmentTagDetails(Parcel in) {
        name = in.readString();
    }

    public static final Creator<PojoDevelopmentTagDetails> CREATOR = new Creator<PojoDevelopmentTagDetails>() {
        @Override
        public PojoDevelopmentTagDetails createFromParcel(Parcel in) {
            return new PojoDevelopmentTagDetails(in);
        }

        @Override
        public PojoDevelopmentTagDetails[] newArray(int size) {
            return new PojoDevelopmentTagDetails[size];
        }
    };

    public String getName() {
        return name;
    }

    public ArrayList<PojoDevelopmentTagNames> getTags() {
        return tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only name is written; the read order in the Parcel constructor must match this write
        // order.
        parcel.writeString(name);
    }
}
