package com.library.pulltorefresh;

import android.view.View;

/**
 * Told when the user has pulled the view down far enough to refresh it.
 */
public interface OnRefreshListener<V extends View> {
    void onRefresh(PullToRefreshBase<V> refreshView);
}
