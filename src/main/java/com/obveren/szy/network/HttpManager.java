/*
 * Singleton HTTP layer on OkHttp that turns a string map into form fields, builds a form-encoded
 * POST, sends it asynchronously and delivers the result to a JsonCallback on the main thread.
 * RequestSender calls toParams, buildRequest and executeRequest in that order. The reply is passed
 * on as a String or decoded with Gson according to the callback's responseType. Both the success
 * and the failure paths call onAfter after the result.
 */
package com.obveren.szy.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpManager {
    private static volatile HttpManager instance;
    private OkHttpClient client;
    private Handler mainHandler;
    Gson gson;
    private RequestHelper requestHelper;
    private DispatchHelper dispatchHelper;
    private ConnectionHelper connectionHelper;
    private JsonHelper jsonHelper;
    private UploadHelper uploadHelper;
    private RequestSender requestSender;
    /**
     * Used whenever a caller passes a null callback.
     */
    private final JsonCallback<String> defaultHandler = new DefaultJsonCallback(this);

    private HttpManager() {
        requestHelper=new RequestHelper(this);
        dispatchHelper =new DispatchHelper(this);
        connectionHelper=new ConnectionHelper(this);
        jsonHelper=new JsonHelper(this);
        uploadHelper=new UploadHelper(this);
        requestSender=new RequestSender(this);
        client = new OkHttpClient();
        // Connect timeout is 20000 ms, i.e. 20 seconds.
        client.setConnectTimeout(20000L, TimeUnit.MILLISECONDS);
        // A null store makes CookieManager use its default in-memory store, so cookies last only
        // while this singleton lives.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        client.setCookieHandler(cookieManager);
        mainHandler=new Handler(Looper.getMainLooper());
        gson=new Gson();
        // Delegates each hostname check to the platform's default HTTPS verifier.
        client.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null)
                    instance = new HttpManager();
            }
        }
        return instance;
    }

    public RequestSender getRequestSender() {
        return requestSender;
    }

    public static void post2(String url,Map<String, String> requests, JsonCallback callback, Context context){
        getInstance().getRequestSender().send(url,requests,callback,context);
    }

    /**
     * A null map yields an empty array with no os field. Otherwise os=2 comes first, followed by
     * each entry in the map's iteration order: {phone=1} becomes [os=2, phone=1]. A key named os
     * adds a second os field.
     */
    final Param[] toParams(Map<String, String> requests) {
        Param[] params;
        if (requests==null){
            params=new Param[0];
        }else{
            params=new Param[1+requests.size()];
            params[0]=new Param("os","2");
            int i=1;
            for (Map.Entry<String, String> entry:requests.entrySet()
                 ) {
                params[i]=new Param(entry.getKey(),entry.getValue());
                i++;
            }
        }
        return params;
    }

    void executeRequest(JsonCallback callback, Request request, Context context) {
        final JsonCallback handler;
        if (callback!=null){
            handler=callback;
        }else {
            handler=this.defaultHandler;
        }
        // The request is enqueued only when onBefore returns true; on false nothing is sent and no
        // callback method runs, not even onAfter.
        if (handler.onBefore(request,context)){
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    notifyFailure(request,e,handler);
                }

                @Override
                public void onResponse(Response response){
                    try {
                        // Runs on an OkHttp worker thread; the HTTP status is not inspected, so
                        // every body goes on to decoding.
                        String responseStr = response.body().string();
                        // Reference comparison: only a responseType of exactly String.class skips
                        // Gson.
                        if (handler.responseType ==String.class) {
                            notifySuccess(responseStr, handler);
                        }else{
                            Object result = gson.fromJson(responseStr, handler.responseType);
                            notifySuccess(result,handler);
                        }
                    } catch (IOException e) {
                        notifyFailure(response.request(),e,handler);
                    } catch (JsonParseException e) {
                        notifyFailure(response.request(),e,handler);
                    }
                }
            });
        }
    }

    private void notifyFailure(final Request request , final Exception e, final JsonCallback callback) {
        // Posting to the main looper lets callbacks touch views; onError runs before onAfter.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
                callback.onAfter();
            }
        });
    }

    final void notifySuccess(final Object result,final JsonCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
                callback.onAfter();
            }
        });
    }

    /**
     * Null params gives a form body with no fields; the tag is set only when non-null.
     */
    Request buildRequest(String url, Param[] params, Object tag) {
        if (params==null){
            params=new Param[0];
        }
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Param param:params
                ) {
            builder.add(param.key,param.value);
        }
        RequestBody body = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url).post(body);
        if (tag!=null){
            requestBuilder.tag(tag);
        }
        return requestBuilder.build();
    }
}
