/*
 * Base for support-library fragments hosted by a BaseActivity: onAttach rejects any other host,
 * and the typed activity reference lives from attach until detach. onCreate falls back to the host
 * for context, and onActivityCreated records the host's current fragment as parentFragment, which
 * needs onAttach to have set activity first. Nested-page checks go through the PageManager
 * singleton against this fragment's own child fragment manager.
 */
package com.library.andlightpage.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

import com.library.andlightpage.core.PageManager;
import com.library.andlightpage.exception.ViewNotReadyException;

public class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected BaseActivity activity;

    protected Context context = null;

    private String pageName;
    private Bundle pageArgs;

    private int stackLevel = 0;
    private FragmentCallback callback;
    private int requestCode;

    private BaseFragment parentFragment;

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event){
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onFragmentResult from baseFragment："+"requestCode-"+requestCode+"  resultCode-"+resultCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with ClassCastException for any host that is not a BaseActivity, so
        // the cast below cannot fail.
        if(!(activity instanceof BaseActivity)){
            throw new ClassCastException(activity.toString()+"must extends SupportActivity!");
        }
        this.activity = (BaseActivity)activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills context while it is still null, so a value set earlier is kept.
        if(context== null){
            context = getActivity();
        }
        if(getPageName() != null){
            Log.d(TAG,"====Fragment.onCreate===="+getPageName());
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here; later changes to the host's current fragment are not seen.
        parentFragment = activity.getCurrentFragment();
    }
    public String getPageName() {
        return pageName;
    }
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, activity is null, so code that reads it must not run past this point.
        this.activity = null;
    }

    public boolean hasNestedPage(){
        BaseFragment topFragment = getTopFragment();
        // Recurses through each top child fragment's own hasNestedPage, stopping at the first
        // fragment whose getTopFragment gives null.
        return topFragment != null && topFragment.hasNestedPage();
    }


    /**
     * 获取最顶层的fragment
     */
    public BaseFragment getTopFragment() {
        // With no PageManager instance this throws ViewNotReadyException, a NullPointerException
        // subtype whose message names getTopFragment().
        if (PageManager.getInstance() == null) {
            throw new ViewNotReadyException("getTopFragment()");
        }
        return PageManager.getInstance().getTopFragment(getChildFragmentManager());
    }

    public int getStackLevel() {
        return this.stackLevel;
    }

    public Bundle getPageArgs() {
        return pageArgs;
    }
}
