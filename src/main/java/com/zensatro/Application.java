/*
 * Starts the app: on creation it records itself as the process-wide instance and builds the
 * ZensaTroClient from the business id resource. It also keeps the current OAuth token, in memory
 * only.
 */
package com.zensatro;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zensatro.model.ApplicationDescription;
import com.zensatro.model.OAuthToken;
import com.zensatro.model.ZensaTroClient;

public class Application extends android.app.Application {
    private static Application instance;
    private OAuthToken token;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance gives null until this line runs, and ZensaTroClient's session reads depend
        // on it.
        instance = this;
        ZensaTroClient.initialize(new ApplicationDescription(getResources().getInteger(R.integer.business_id)));
    }

    public static Application getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("zensatro", MODE_PRIVATE);
    }

    public Resources getStaticResources() {
        return getResources();
    }

    public OAuthToken getToken() {
        return this.token;
    }

    public void saveToken(OAuthToken token) {
        this.token = token;
    }
}
