/*
 * Sends an HTTP DELETE to the task's URL, adding the access token first when requested. It reports
 * only the status code and never reads the body. When the client is authenticated, it installs the
 * same basic-auth retry hook used for token requests. Unlike the shared executeAndReadResponse
 * path, it builds and runs the request itself, and every IOException opens NoInternetActivity,
 * even when the context is already that screen.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.activities.NoInternetActivity;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;

import org.apache.http.client.ClientProtocolException;

public class DeleteWsAsyncCall extends AbstractWsAsyncCall {
    public DeleteWsAsyncCall(String url, WsCallBack wsCB, boolean addAccessToken, Context context) {
        super(url, wsCB, addAccessToken, context);
    }

    @Override
    protected ResponseModel call() {
        if (this.addAccessToken) {
            this.url = getAuthorizedUrl(this.url);
        }
        // The request asks for JSON and carries the standard version and platform headers, just
        // like the other verbs.
        Request.Builder deleteRequest = new Request.Builder().url(this.url).delete();
        deleteRequest.addHeader("Accept", "application/json");
        addHeaders(deleteRequest);
        ResponseModel value = new ResponseModel();
        try {
            OkHttpClient httpClient = new OkHttpClient();
            // The access token is masked before logging
            Log.d(getClass().getName(), "delete:" + this.url.replaceAll("access_token=[^&]*", "access_token=***"));
            if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
                httpClient.setAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                        return null;
                    }

                    @Override
                    public Request authenticate(Proxy proxy, Response response) throws IOException {
                        String credential = Credentials.basic(ZensaTroClient.getInstance().getEmail(), ZensaTroClient.getInstance().getPassword());
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                });
            }
            // The status is recorded for any response, including error codes; the result field is
            // never set.
            Response response = httpClient.newCall(deleteRequest.build()).execute();
            value.setStatusCode(response.code());
            response.body().close();
        } catch (ClientProtocolException e) {
            Log.e(getClass().getName(), e.toString());
        } catch (IOException e) {
            Log.e(getClass().getName(), e.toString());
            Intent i = new Intent(this.context, NoInternetActivity.class);
            this.context.startActivity(i);
        }
        return value;
    }
}
