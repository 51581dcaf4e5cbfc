/*
 * Turns a call into a queued HTTP request. send passes a null tag to sendWithTag, which converts
 * the map with toParams. sendPrepared then builds the form POST and hands it to executeRequest.
 * Callers of sendPrepared supply their own Param array, so the os=2 field is not added for them.
 */
package com.obveren.szy.network;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;

import java.util.Map;

public class RequestSender {

    final HttpManager httpManager;
    private final MediaType binaryMediaType ;
    private final MediaType textMediaType ;

    public RequestSender(HttpManager manager) {
        httpManager = manager;
        binaryMediaType = MediaType.parse("application/octet-stream;charset=utf-8");
        textMediaType = MediaType.parse("text/plain;charset=utf-8");
    }

    public void send(String url,Map<String, String> requests, JsonCallback callback,Context context){
        sendWithTag(url,requests,callback,null,context);
    }

    public void sendWithTag(String url,Map<String, String> requests, JsonCallback callback,Object tag,Context context){
        Param[] params = httpManager.toParams(requests);
        sendPrepared(url,params,callback,tag,context);
    }

    public void sendPrepared(String url,Param[] params, JsonCallback callback,Object tag,Context context){
        Request request = httpManager.buildRequest(url,params,tag);
        httpManager.executeRequest(callback, request,context);
    }
}
