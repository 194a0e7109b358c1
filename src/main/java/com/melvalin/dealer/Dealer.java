/*
 * Holds a dealer's id, code, name and an optional Flurry API key that is set after construction.
 * It can travel in a Bundle as a Parcelable, sorts by name without regard to case, and prints as
 * its name.
 */
package com.melvalin.dealer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dealer for which this app is available.
 */
public class Dealer implements Parcelable, Comparable<Dealer> {

    private String mId;
    private String mCode;
    private String mName;
    private String mFlurryApiKey;

    public Dealer(String id, String code, String name) {
        mId = id;
        mCode = code;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getFlurryApiKey() {
        return mFlurryApiKey;
    }

    public void setFlurryApiKey(String flurryApiKey) {
        mFlurryApiKey = flurryApiKey;
    }

    @Override
    public int compareTo(Dealer another) {
        return mName.compareToIgnoreCase(another.mName);
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The strings are written in the order id, code, name, key, and createFromParcel reads them
     * back in that same order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mFlurryApiKey);
    }

    public static final Parcelable.Creator<Dealer> CREATOR = new Parcelable.Creator<Dealer>() {
        @Override
        public Dealer createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill id, code and
            // name in that order.
            Dealer dealer = new Dealer(in.readString(), in.readString(), in.readString());
            dealer.setFlurryApiKey(in.readString());
            return dealer;
        }

        @Override
        public Dealer[] newArray(int size) {
            return new Dealer[size];
        }
    };
}
