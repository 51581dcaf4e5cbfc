package com.library.andlightpage.base;

import android.support.v4.app.FragmentActivity;

import com.library.andlightpage.core.PageManager;

/**
 * Host activity for BaseFragment pages.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The top page of this activity's fragment stack, or null when it shows none.
     */
    public BaseFragment getCurrentFragment() {
        return PageManager.getInstance().getTopFragment(getSupportFragmentManager());
    }
}
