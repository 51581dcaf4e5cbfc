/*
 * Wraps a plain ListView in the pull-to-refresh base and adds load-more. A scroll listener
 * installed at construction calls onLoadMore each time the last row newly comes into view. It
 * skips the call while the footer shows its loading state, so a page already asked for is not
 * asked for twice. The caller sets the footer up once with setupFooter, then drives it through the
 * show and reset methods. isReadyForPull tells the base when a pull may start.
 */
package com.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A pull-to-refresh ListView with a footer row that tells the state of loading more (loading, no
 * more, failed, or hidden), and an empty view that takes the list's place while it has no rows.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Whether the last row was in view at the previous scroll, so onLoadMore fires once each time
     * the last row comes into view rather than on every scroll step.
     */
    private boolean lastRowVisible;
    private LinearLayout footerView;
    private ProgressBar footerProgress;
    private TextView footerText;
    private View emptyView;

    public PullToRefreshListView(Context context) {
        super(context);
        // Installs the load-more scroll listener. A ListView holds a single OnScrollListener, so
        // setting another one on the refreshable view later would stop load-more from firing.
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The AttributeSet is not passed on, so XML attributes given to this widget never reach
        // the inner ListView.
        return new ListView(context);
    }

    private void init() {
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: 20 data rows plus the footer give totalItemCount 21. With
                // firstVisibleItem 12 and 9 rows visible, 12 + 9 = 21 reaches the end, so visible
                // is true.
                ListAdapter adapter = getRefreshableView().getAdapter();
                // Header and footer rows count in totalItemCount; with no data rows there is
                // nothing more to load.
                boolean visible = adapter != null && !adapter.isEmpty() && visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount;
                boolean cameIntoView = visible && !lastRowVisible;
                // Stored only after cameIntoView is worked out, so only a change from false to
                // true fires. The end must leave the view before a later arrival can fire again.
                lastRowVisible = visible;
                // While the footer shows loading, the page asked for is still on its way.
                boolean footerLoading = footerView != null && footerView.getVisibility() == VISIBLE
                        && footerProgress.getVisibility() == VISIBLE;
                if (cameIntoView && !footerLoading && onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        // A hidden list, as when the empty view has taken its place, or one with no child views
        // has nothing to scroll, so a pull may always start.
        if (listView.getVisibility() != VISIBLE || listView.getChildCount() == 0) {
            return true;
        }
        // Otherwise the list must be at its very top: position 0 first, and the first child not
        // scrolled above the top padding. A first child at top -5 with no padding returns false.
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    /**
     * Puts the view in the list's place, shown instead of the list while the adapter has no rows.
     * The view must have no parent yet.
     */
    public void setEmptyView(View view) {
        emptyView = view;
        getContentFrame().addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The ListView then swaps its own visibility with this view's as the adapter gains or
        // loses rows.
        getRefreshableView().setEmptyView(view);
    }

    /**
     * Adds the footer row to the list, hidden until a footer state is shown.
     */
    public void setupFooter() {
        Context context = getContext();
        // The outer row stays; hiding its content shrinks it to nothing.
        LinearLayout row = new LinearLayout(context);
        footerView = new LinearLayout(context);
        footerView.setOrientation(HORIZONTAL);
        footerView.setGravity(Gravity.CENTER);
        // 12 dp in pixels, truncated to int: density 1.5 gives 18 and density 3 gives 36. The same
        // value also spaces the text from the spinner.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footerView.setPadding(0, padding, 0, padding);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerView.addView(footerProgress);
        footerText = new TextView(context);
        footerText.setPadding(padding, 0, 0, 0);
        footerView.addView(footerText);
        row.addView(footerView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The row carries no data and is not selectable, so taps on it are not item clicks.
        getRefreshableView().addFooterView(row, null, false);
        // Starts hidden. footerView is assigned only here, so resetFooter, the show methods and
        // showEmpty need setupFooter to have run.
        resetFooter();
    }

    public void showFooterLoading() {
        showFooter(true, "正在加载...");
    }

    /**
     * Hides the footer's content.
     */
    public void resetFooter() {
        footerView.setVisibility(GONE);
    }

    public void showFooterNoMore() {
        showFooter(false, "没有更多数据了");
    }

    public void showFooterError() {
        showFooter(false, "加载失败");
    }

    /**
     * Shows the empty view in the list's place and hides the footer.
     */
    public void showEmpty() {
        resetFooter();
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
            // Forced whatever the adapter holds. Without an empty view set, only the footer is
            // hidden.
            getRefreshableView().setVisibility(GONE);
        }
    }

    private void showFooter(boolean loading, String text) {
        // The spinner's visibility is what onScroll reads to tell the loading state from no-more
        // and error.
        footerProgress.setVisibility(loading ? VISIBLE : GONE);
        footerText.setText(text);
        footerView.setVisibility(VISIBLE);
    }
}
