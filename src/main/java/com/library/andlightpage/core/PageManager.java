package com.library.andlightpage.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.library.andlightpage.base.BaseFragment;

import java.util.List;

/**
 * Reads the page stack held by a FragmentManager.
 */
public class PageManager {

    private static PageManager instance;

    public static synchronized PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    /**
     * The last BaseFragment the manager holds, or null when it holds none.
     */
    public BaseFragment getTopFragment(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }
}
