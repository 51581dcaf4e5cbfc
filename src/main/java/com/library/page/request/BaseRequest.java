package com.library.page.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.library.page.source.RequestSource;
import com.library.router.Router;

/**
 * A request to open the page registered under a route key. The caller getters return nothing here;
 * a subclass that records a caller overrides them.
 */
public class BaseRequest {

    private RequestSource from;
    private String to;

    public BaseRequest(RequestSource from, String to) {
        this.from = from;
        this.to = to;
    }

    public Bundle getExtras() {
        return null;
    }

    public Activity getActivity() {
        return null;
    }

    public Fragment getFragment() {
        return null;
    }

    public android.app.Fragment getAppFragment() {
        return null;
    }

    public int getRequestCode() {
        return 0;
    }

    public int getTargetType() {
        return 0;
    }

    public int getEnterAnim() {
        return -1;
    }

    public int getExitAnim() {
        return -1;
    }

    /**
     * Opens the target page. With a named caller it starts from that caller by target type (0 plain
     * activity, 1 activity for result, 2 support fragment, 3 platform fragment); otherwise from the
     * source context in a new task. Enter and exit animations, when set, go to the calling activity.
     * An unknown route opens nothing.
     */
    public void start() {
        Class<? extends Activity> target = Router.findTarget(to);
        if (target == null) {
            return;
        }
        Context context = from.getContext();
        Intent intent = new Intent(context, target);
        Bundle extras = getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity activity = getActivity();
        Fragment fragment = getFragment();
        android.app.Fragment appFragment = getAppFragment();
        int targetType = getTargetType();
        if (targetType == 0 && activity != null) {
            activity.startActivity(intent);
        } else if (targetType == 1 && activity != null) {
            activity.startActivityForResult(intent, getRequestCode());
        } else if (targetType == 2 && fragment != null) {
            fragment.startActivityForResult(intent, getRequestCode());
        } else if (targetType == 3 && appFragment != null) {
            appFragment.startActivityForResult(intent, getRequestCode());
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (activity != null && getEnterAnim() != -1) {
            activity.overridePendingTransition(getEnterAnim(), getExitAnim());
        }
    }
}
