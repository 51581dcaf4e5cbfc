/*
 * Describes a navigation request from a RequestSource to a named target and is built by chaining.
 * Each for* method records the launcher and returns this, and the put* methods add to one shared
 * extras Bundle. Launchers are held weakly, so getters return null when none was set or it has
 * been collected. targetType tells which launcher kind and getter apply.
 */
package com.library.page.request;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.library.page.source.RequestSource;

import java.lang.ref.WeakReference;

public class PageRequest extends BaseRequest{
    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<android.app.Fragment> appFragmentRef;
    private int enterAnim = -1;
    private int exitAnim = -1;
    /**
     * Set by the for* methods: 0 activity, 1 activity for result, 2 support Fragment, 3 framework
     * Fragment.
     */
    private int targetType = 0;
    private int requestCode = 0;
    private Bundle extras = new Bundle();

    public PageRequest(RequestSource from, String to) {
        super(from, to);
    }
    public Bundle getExtras() {
        return extras;
    }

    private void setExtras(Bundle extras) {
        this.extras = extras;
    }
    public int getEnterAnim() {
        return enterAnim;
    }
    public int getExitAnim() {
        return exitAnim;
    }

    public Activity getActivity() {
        if(activityRef != null && activityRef.get() != null){
           return activityRef.get();
        }
        return null;
    }
    public Fragment getFragment() {
        if(fragmentRef==null){
            return null;
        }
        return fragmentRef.get();
    }
    public android.app.Fragment getAppFragment() {
        if(appFragmentRef==null){
            return null;
        }
        return appFragmentRef.get();
    }
    public int getRequestCode() {
        return requestCode;
    }
    public int getTargetType() {
        return targetType;
    }
    /**
     * Leaves targetType and requestCode unchanged; for example, forActivityResult(a, 5) followed
     * by this call keeps type 1 and code 5.
     */
    public PageRequest forActivityWithAnim(Activity context, int enterAnim, int exitAnim) {
        activityRef = new WeakReference<>(context);
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        return this;
    }
    public PageRequest forActivity(Activity context) {
        targetType = 0;
        activityRef = new WeakReference<>(context);
        return this;
    }
    public PageRequest forActivityResult(Activity context, int requestCode) {
        this.requestCode = requestCode;
        targetType = 1;
        activityRef = new WeakReference<>(context);
        return this;
    }
    /**
     * Earlier refs are not cleared: forActivity followed by forFragment gives type 2, with both
     * getActivity and getFragment non-null.
     */
    public PageRequest forFragment(Fragment fragment, int requestCode) {
        this.requestCode = requestCode;
        targetType = 2;
        fragmentRef = new WeakReference<>(fragment);
        return this;
    }
    public PageRequest forAppFragment(android.app.Fragment fragment, int requestCode) {
        this.requestCode = requestCode;
        targetType = 3;
        appFragmentRef = new WeakReference<>(fragment);
        return this;
    }
    /**
     * Writes into the same Bundle, so reusing a key replaces the earlier value whatever its type.
     */
    public PageRequest putParcelable(String key, Parcelable object) {
        extras.putParcelable(key, object);
        return this;
    }
    public PageRequest putInt(String key, int value) {
        extras.putInt(key,value);
        return this;
    }
    public PageRequest putString(String key, String value) {
        extras.putString(key,value);
        return this;
    }
}
