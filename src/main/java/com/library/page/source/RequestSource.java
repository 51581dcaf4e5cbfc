package com.library.page.source;

import android.content.Context;

/**
 * Where a page request comes from: the context it is started with when no caller is named.
 */
public class RequestSource {

    private Context context;

    public RequestSource(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
