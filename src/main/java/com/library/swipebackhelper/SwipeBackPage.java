/*
 * Plain holder of two per-activity flags. Only SwipeBackManager creates pages, since the
 * constructor is package-private. A new page has swipe-back on and edge-only off.
 */
package com.library.swipebackhelper;

/**
 * The swipe-back settings of one activity: whether swiping back is on, and whether it starts only
 * from the screen's edge.
 */
public class SwipeBackPage {
    private boolean swipeBackEnabled = true;
    private boolean edgeOnly;

    SwipeBackPage() {
    }

    public boolean isSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    public void setSwipeBackEnabled(boolean enabled) {
        this.swipeBackEnabled = enabled;
    }

    public boolean isEdgeOnly() {
        return edgeOnly;
    }

    public void setEdgeOnly(boolean edgeOnly) {
        this.edgeOnly = edgeOnly;
    }
}
