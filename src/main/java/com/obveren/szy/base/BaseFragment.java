/*
 * Keeps the attaching activity as a Context for subclasses. A subclass that overrides
 * onAttach(Activity) must call super, or mContext stays null.
 */
package com.obveren.szy.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the main screen's pages. mContext is the host activity, set on attach, so it is ready
 * by onCreateView.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
}
