/*
 * Sends a form-encoded PUT in the same way PostWsAsyncCall sends a POST: an optional access token,
 * one form field per pair in list order, and an empty body when the list is null. The response
 * goes through the shared execute-and-parse step and is parsed into responseType. Its fields are
 * private, so subclasses cannot change the pairs or the type after construction.
 */
package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PutWsAsyncCall extends AbstractWsAsyncCall {
    private List<BasicNameValuePair> nameValuePairs;
    private Class<?> responseType;

    public PutWsAsyncCall(String url, WsCallBack wsCB, boolean addAccessToken, List<BasicNameValuePair> nameValuePairs, Class<?> responseType, Context context) {
        super(url, wsCB, addAccessToken, context);
        this.nameValuePairs = nameValuePairs;
        this.responseType = responseType;
    }

    @Override
    protected ResponseModel call() {
        if (this.addAccessToken) {
            this.url = getAuthorizedUrl(this.url);
        }
        Request.Builder httpPut = new Request.Builder().url(this.url);
        httpPut.addHeader("Accept", "application/json");
        try {
            if (this.nameValuePairs != null) {
                FormEncodingBuilder builder = new FormEncodingBuilder();
                for (BasicNameValuePair parameter : this.nameValuePairs) {
                    builder.add(parameter.getName(), parameter.getValue());
                }
                httpPut.put(builder.build());
            } else {
                // A PUT must carry a body, so a null list sends zero bytes.
                httpPut.put(RequestBody.create(null, new byte[0]));
            }
        } catch (Exception e) {
            ResponseModel rm = new ResponseModel();
            rm.setError(e.getMessage());
            return rm;
        }
        return executeAndReadResponse(httpPut, this.responseType);
    }
}
