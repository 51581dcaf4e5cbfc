/*
 * Carries one page switch across a Parcel: page name, extras bundle, four animation values,
 * back-stack and new-activity flags, and a request code. writeToParcel and the Parcel constructor
 * must keep the same field order, because the constructor reads values back purely by position.
 */
package com.library.andlightpage.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class LightPageSwitchBean implements Parcelable {
    /**
     * page name
     */
    private String pageName;

    /**
     * bundle
     */
    private Bundle bundle;

    /**
     *  animation values, four of them
     */
    private int[] anim = null;

    /**
     *  add to backstack
     */
    private boolean addToBackStack = true;

    /**
     *  open in a new Activity
     */
    private boolean newActivity = false;

    /**
     *  requestCode
     */
    private int requestCode = -1;

    /**
     * Reads the string, bundle, four ints, two flag ints and then the request code; a field added
     * on one side must go at the same position on the other.
     */
    protected LightPageSwitchBean(Parcel in) {
        pageName = in.readString();
        bundle = in.readBundle();
        // Always yields four ints, so a bean read from a parcel has a non-null anim even if the
        // sender's was null.
        anim = new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        // Only 1 reads as true; any other int gives false.
        addToBackStack = in.readInt() == 1;
        newActivity = in.readInt() == 1;
        requestCode = in.readInt();
    }

    public static final Creator<LightPageSwitchBean> CREATOR = new Creator<LightPageSwitchBean>() {
        @Override
        public LightPageSwitchBean createFromParcel(Parcel in) {
            return new LightPageSwitchBean(in);
        }

        @Override
        public LightPageSwitchBean[] newArray(int size) {
            return new LightPageSwitchBean[size];
        }
    };

    public String getPageName() {
        return pageName;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public String toString() {
        return "SwitchBean{" +
                "mPageName='" + pageName + '\'' +
                ", mBundle=" + bundle +
                ", mAnim=" + Arrays.toString(anim) +
                ", mAddToBackStack=" + addToBackStack +
                ", mNewActivity=" + newActivity +
                ", requestCode=" + requestCode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls are replaced on this object, not just in the output, so writing changes the
        // sender: a null anim is left as four -1s after the call.
        if (pageName == null) pageName = "";
        if (bundle == null) bundle = new Bundle();
        if (anim == null) anim = new int[]{-1, -1, -1, -1};

        dest.writeString(pageName);
        bundle.writeToParcel(dest, flags);
        // Keeps the write at exactly four ints; an anim of length 2 goes out as four -1s, which
        // keeps the constructor aligned.
        if (anim != null && anim.length == 4) {
            dest.writeInt(anim[0]);
            dest.writeInt(anim[1]);
            dest.writeInt(anim[2]);
            dest.writeInt(anim[3]);
        } else {
            dest.writeInt(-1);
            dest.writeInt(-1);
            dest.writeInt(-1);
            dest.writeInt(-1);
        }
        dest.writeInt(addToBackStack ? 1 : 0);
        dest.writeInt(newActivity ? 1 : 0);
        dest.writeInt(requestCode);
    }
}
