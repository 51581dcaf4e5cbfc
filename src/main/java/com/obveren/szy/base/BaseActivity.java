/*
 * Gives each plain screen a context field and keeps AppManager's list of live activities in step
 * with creation and destruction.
 */
package com.obveren.szy.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.obveren.szy.util.AppManager;

/**
 * Base of the app's plain screens. onCreate runs the hooks in a fixed order: layout, views, title
 * bar, then data, so the later hooks can rely on the views looked up before them.
 */
public abstract class BaseActivity extends Activity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the hooks, so they can already use it.
        context = this;
        // Added before the hooks and removed in onDestroy, pairing one add with one remove per
        // instance.
        AppManager.getInstance().addActivity(this);
        initLayout(savedInstanceState);
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Sets the content view.
     */
    protected abstract void initLayout(Bundle savedInstanceState);

    protected abstract void initViews();

    protected abstract void initTitleBar();

    protected abstract void initData();
}
