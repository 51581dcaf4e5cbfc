/*
 * Fallback for requests sent without a callback; onBefore returns false, so executeRequest never
 * enqueues such a request, and its handlers do nothing.
 */
package com.obveren.szy.network;

import android.content.Context;

import com.squareup.okhttp.Request;

class DefaultJsonCallback extends JsonCallback<String> {

    final HttpManager manager;


    DefaultJsonCallback(HttpManager manager) {
        this.manager = manager;
    }

    @Override
    public void onError(Request request, Exception e) {
    }

    @Override
    public void onSuccess(String response) {
    }

    @Override
    public boolean onBefore(Request request, Context context) {
        return false;
    }
}
