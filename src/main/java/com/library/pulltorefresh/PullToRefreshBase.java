package com.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a refresh header above a refreshable view (made by the subclass).
 * Dragging down while the view is at its top shows the header; letting go past the threshold
 * calls the refresh listener, and onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /**
     * How far, in dp, the finger must travel down before letting go refreshes.
     */
    private static final int PULL_THRESHOLD_DP = 60;

    private TextView headerView;
    private FrameLayout contentFrame;
    private T refreshableView;
    private OnRefreshListener<T> onRefreshListener;
    private int touchSlop;
    private int threshold;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);

        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setVisibility(GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentFrame = new FrameLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        contentFrame.addView(refreshableView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Makes the view that scrolls and gets refreshed. Called from the constructor, before the
     * subclass's own fields are set.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its top, so a downward drag may start a pull.
     */
    protected abstract boolean isReadyForPull();

    /**
     * The frame around the refreshable view, where a subclass can put views shown in its place.
     */
    protected FrameLayout getContentFrame() {
        return contentFrame;
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /**
     * Ends a refresh: the header goes away and a new pull may start.
     */
    public void onRefreshComplete() {
        refreshing = false;
        pulling = false;
        headerView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - downY > touchSlop && isReadyForPull()) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty area.
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float distance = event.getY() - downY;
                if (!pulling && distance > touchSlop && isReadyForPull()) {
                    pulling = true;
                }
                if (pulling) {
                    showHeader(distance);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean release = pulling && event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getY() - downY >= threshold;
                pulling = false;
                if (release) {
                    startRefresh();
                } else {
                    headerView.setVisibility(GONE);
                }
                return true;
            }
            default:
                return pulling;
        }
    }

    private void showHeader(float distance) {
        if (distance <= 0) {
            headerView.setVisibility(GONE);
            return;
        }
        headerView.setText(distance >= threshold ? "松开刷新" : "下拉刷新");
        // The header grows with the drag, at half the finger's travel.
        int padding = (int) (distance / 4);
        headerView.setPadding(0, padding, 0, padding);
        headerView.setVisibility(VISIBLE);
    }

    private void startRefresh() {
        refreshing = true;
        headerView.setText("正在刷新...");
        headerView.setPadding(0, threshold / 4, 0, threshold / 4);
        headerView.setVisibility(VISIBLE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }
}
