/*
 * Empty interface; BaseFragment stores an instance through setCallback.
 */
package com.library.andlightpage.base;

public interface FragmentCallback {
}
