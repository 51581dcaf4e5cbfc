/*
 * Same lifecycle bookkeeping as BaseActivity, for screens built on the support FragmentActivity: a
 * context field, plus AppManager registration from onCreate to onDestroy.
 */
package com.obveren.szy.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obveren.szy.util.AppManager;

/**
 * Base of the screens that host support fragments. onCreate runs layout, views, the device id
 * check, then afterInit.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        AppManager.getInstance().addActivity(this);
        initLayout(savedInstanceState);
        initViews();
        // Runs after the views exist and before afterInit, so afterInit sees whatever the device
        // id check set up.
        checkDeviceId();
        afterInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    protected abstract void initLayout(Bundle savedInstanceState);

    protected abstract void initViews();

    protected abstract void checkDeviceId();

    protected abstract void afterInit();
}
