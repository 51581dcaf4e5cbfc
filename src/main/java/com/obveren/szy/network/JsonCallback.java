/*
 * Abstract callback for one HttpManager exchange. The reply type is read from the generic
 * superclass when an instance is built, so each callback must be a subclass that names T directly,
 * such as an anonymous new JsonCallback<Foo>() {}. A raw subclass would fail that cast.
 */
package com.obveren.szy.network;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of one HttpManager request. T is the reply type: String gets the raw body, any other
 * type is parsed with Gson.
 */
public abstract class JsonCallback<T> {

    /**
     * The T of the subclass's declaration, e.g. String.class for JsonCallback&lt;String&gt;.
     */
    final Type responseType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    /**
     * Runs before sending; returning false drops the request.
     */
    public boolean onBefore(Request request, Context context) {
        // By default nothing vetoes the request.
        return true;
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onSuccess(T response);

    public void onAfter() {
    }
}
