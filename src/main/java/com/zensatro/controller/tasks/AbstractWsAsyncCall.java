/*
 * Base for the app's HTTP calls that run off the main thread. A subclass implements call() to
 * build and send one request. doInBackground runs it and turns any exception it throws into a
 * LOCAL_EXCEPTION result, and onPostExecute hands the ResponseModel to the callback on the main
 * thread. getAuthorizedUrl appends an OAuth access token to a URL: it reuses the token cached in
 * Application, or fetches a new one with a password grant using the email and password held by
 * ZensaTroClient. executeAndReadResponse sends a built request, records the status code and parses
 * a successful body with Gson; network failures open NoInternetActivity. addHeaders stamps every
 * request, including token requests, with app version, build, platform and app id.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.OAuthToken;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.activities.NoInternetActivity;
import com.google.gson.Gson;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;

public abstract class AbstractWsAsyncCall extends AsyncTask<Object, Integer, ResponseModel> {
    /**
     * When true, subclasses pass url through getAuthorizedUrl before sending. The url field is
     * then overwritten in place, so each task instance should run only once.
     */
    protected boolean addAccessToken;
    /**
     * Used to launch NoInternetActivity when an I/O error occurs.
     */
    protected Context context;
    protected String url;
    protected WsCallBack wsCB;
    /**
     * Runs on the background thread. Any exception it lets escape is caught by doInBackground.
     */
    protected abstract ResponseModel call();

    public AbstractWsAsyncCall(String url, WsCallBack wsCB, boolean addAccessToken, Context context) {
        this.url = url;
        this.wsCB = wsCB;
        this.addAccessToken = addAccessToken;
        this.context = context;
    }

    @Override
    protected ResponseModel doInBackground(Object... params) {
        // This default model is used only if call() throws: its status becomes LOCAL_EXCEPTION and
        // its result becomes the exception message.
        ResponseModel result = new ResponseModel();
        try {
            result = call();
        } catch (Exception e) {
            result.setStatusCode(ResponseModel.LOCAL_EXCEPTION);
            result.setResult(e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResponseModel result) {
        // The callback is optional; PostWsAsyncCall(Context) passes null.
        if (this.wsCB != null) {
            this.wsCB.setResponse(result);
        }
    }

    /**
     * Returns the URL unchanged unless the client is initialized and authenticated. Otherwise it
     * picks the separator from the existing query: ".../items" becomes
     * ".../items?access_token=abc", while ".../items?page=2" becomes
     * ".../items?page=2&access_token=abc".
     */
    public static String getAuthorizedUrl(String url) {
        if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
            if (url.contains("?")) {
                url = url + "&";
            } else {
                url = url + "?";
            }
            url = url + "access_token=";
            OAuthToken oauthToken = Application.getInstance().getToken();
            OkHttpClient httpClient = new OkHttpClient();
            // Reuse the cached token unless it expires within the next minute
            if (oauthToken != null && oauthToken.getTime_expire() - System.currentTimeMillis() >= 60000L) {
                // For example, if time_expire is 90,000 ms ahead, the difference is at least 60000
                // and the cached token is reused. At 30,000 ms ahead, a new token is requested.
                url = url + oauthToken.getAccessToken();
            } else {
                // Uses the OAuth password grant, with credentials read from the ZensaTroClient
                // singleton. This relies on doAfterAuthenticate having stored the password there.
                RequestBody body = new FormEncodingBuilder().add("grant_type", "password").add("client_id", Application.getInstance().getStaticResources().getString(R.string.OAUTH_CLIENT_ID)).add("client_secret", Application.getInstance().getStaticResources().getString(R.string.OAUTH_CLIENT_SECRET)).add("username", ZensaTroClient.getInstance().getEmail()).add("password", ZensaTroClient.getInstance().getPassword()).build();
                OAuthToken newToken = null;
                try {
                    Request.Builder httpPost = new Request.Builder().url(WsConfig.SERVER_URL + "oauth/token");
                    if (ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().isAuthenticated()) {
                        // If the server answers with an authentication challenge, OkHttp retries
                        // once through this hook with a basic Authorization header built from the
                        // same email and password. Returning null from authenticateProxy declines
                        // proxy challenges.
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
                    httpPost.addHeader("Accept", "application/json");
                    addHeaders(httpPost);
                    Request request = httpPost.post(body).build();
                    Response response = httpClient.newCall(request).execute();
                    if (response.body() != null && response.isSuccessful()) {
                        Gson gson = new Gson();
                        newToken = gson.fromJson(response.body().string(), OAuthToken.class);
                        // The server gives the expiry in seconds, which is turned into an absolute
                        // time in milliseconds. For example, an expiry of 3600 issued at time T
                        // becomes T + 3,600,000. The token is then saved so later calls can reuse
                        // it.
                        newToken.setTime_expire(System.currentTimeMillis() + (newToken.getExpiry() * 1000L));
                        Application.getInstance().saveToken(newToken);
                    }
                    response.body().close();
                    url = url + newToken.getAccessToken();
                } catch (Exception e) {
                    Log.e("getAccessToken", "Oauth Exception");
                }
            }
        }
        return url;
    }

    /**
     * Sends a GET that asks for JSON and shares the same execution and parsing path as the other
     * verbs.
     */
    protected ResponseModel doGet(String url, Class<?> dataType) {
        Request.Builder getRequest = new Request.Builder().url(url).get();
        Log.d(getClass().getName(), "wget " + url);
        getRequest.addHeader("Accept", "application/json");
        return executeAndReadResponse(getRequest, dataType);
    }

    /**
     * Creates a new OkHttpClient for each call. The status code is recorded for any response that
     * arrives. The body is parsed only when the response is successful and dataType is not null;
     * otherwise the result stays unset. If an exception occurs, the returned model keeps its
     * default values.
     */
    protected ResponseModel executeAndReadResponse(Request.Builder request, Class<?> dataType) {
        ResponseModel value = new ResponseModel();
        OkHttpClient httpClient = new OkHttpClient();
        addHeaders(request);
        try {
            Response response = httpClient.newCall(request.build()).execute();
            value.setStatusCode(response.code());
            if (response.body() != null && response.isSuccessful() && dataType != null) {
                Gson gson = new Gson();
                value.setResult(gson.fromJson(response.body().string(), dataType));
            }
            response.body().close();
        } catch (InterruptedIOException e) {
            Log.e(getClass().getName(), "InterruptedException : " + request.toString());
        } catch (IOException e) {
            Log.e(getClass().getName(), "I/O error while retrieving data from " + request.toString(), e);
            // Skips the launch when the context is exactly NoInternetActivity, so that screen does
            // not open itself again.
            if (this.context.getClass() != NoInternetActivity.class) {
                Intent i = new Intent(this.context, NoInternetActivity.class);
                this.context.startActivity(i);
            }
        } catch (IllegalStateException e) {
            Log.e(getClass().getName(), "Incorrect URL: " + request.toString());
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error while retrieving data from " + request.toString(), e);
        }
        return value;
    }

    /**
     * The version lookup errors are swallowed, so the headers are always added, falling back to ""
     * and 0.
     */
    protected static void addHeaders(Request.Builder request) {
        String version_name = "";
        int version_code = 0;
        try {
            version_name = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0).versionName;
            version_code = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        request.addHeader("version", version_name);
        request.addHeader("build", "" + version_code);
        request.addHeader("platform", "android");
        request.addHeader("appid", "" + Application.getInstance().getStaticResources().getInteger(R.integer.application_id));
    }
}
