package com.library.pulltorefresh;

/**
 * Told when scrolling brings the list's last row into view.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
