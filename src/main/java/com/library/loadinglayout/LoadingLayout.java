package com.library.loadinglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obveren.szy.R;

/**
 * Wraps a screen's content (its children in the layout file) and covers it with a loading spinner
 * or an error block from layout_loading_state. The error block's views (iv_error, tv_error_message,
 * btn_error_retry) are found from the screen's root like any other view. Until a screen sets a
 * listener of its own on btn_error_retry, a tap on it reaches this layout like any tap on the
 * error view.
 */
public class LoadingLayout extends FrameLayout {
    /**
     * The first children are the ones layout_loading_state added; every later child is content.
     */
    private int stateChildCount;
    private View loadingView;
    private View errorView;

    public LoadingLayout(Context context) {
        super(context);
        init(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loading_state, this, true);
        stateChildCount = getChildCount();
        loadingView = findViewById(R.id.pb_loading);
        errorView = findViewById(R.id.ll_error);
        findViewById(R.id.btn_error_retry).setClickable(false);
        showState(false, false);
    }

    /**
     * Spinner shown, content hidden.
     */
    public void showLoading() {
        showState(true, false);
    }

    /**
     * Error block shown, content hidden.
     */
    public void showError() {
        showState(false, true);
    }

    /**
     * Content shown, spinner and error block hidden.
     */
    public void showContent() {
        showState(false, false);
    }

    private void showState(boolean loading, boolean error) {
        boolean content = !loading && !error;
        for (int i = 0; i < getChildCount(); i++) {
            boolean stateChild = i < stateChildCount;
            getChildAt(i).setVisibility(stateChild != content ? View.VISIBLE : View.GONE);
        }
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    }
}
