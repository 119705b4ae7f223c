/*
 * Builds form-encoded requests for sign-in, account creation, profile editing and password reset,
 * and starts each one as a background web call. Each method returns the running task so the caller
 * can track or cancel it; the result reaches the caller later, on the main thread, through the
 * WsCallBack consumer. doAfterAuthenticate is the follow-up step for a sign-in or sign-up
 * response: it turns the response into stored session state in shared preferences, the
 * ZensaTroClient singleton, the analytics user id and push registration. The builders read the
 * business id and user id from the ZensaTroClient singleton, so it must be set up before they are
 * called.
 */
package com.zensatro.controller.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.controller.tasks.PutWsAsyncCall;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ContactInfo;
import com.zensatro.model.Notifications;
import com.zensatro.model.ResponseModel;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AuthenticationService {
    /**
     * Sends the business id, email and password, and parses a successful reply into an Account.
     * addAccessToken is true, but getAuthorizedUrl only appends a token when the client is already
     * authenticated, so a first sign-in goes to the plain URL.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestAuthenticate(WsCallBack consumer, String username, String password, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
        nameValuePairs.add(new BasicNameValuePair("email", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        PostWsAsyncCall authenticateTask = new PostWsAsyncCall(WsConfig.AUTHENTICATE, consumer, true, nameValuePairs, Account.class, context);
        authenticateTask.execute();
        return authenticateTask;
    }

    public static AsyncTask<Object, Integer, ResponseModel> requestAccount(WsCallBack consumer, String email, String first_name, String last_name, String phone, String password, String confirmation, boolean notification_push, boolean notification_email, Context context) {
        int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
        // The capacity of 4 is only an initial size; the list grows to hold all nine fields.
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>(4);
        nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
        nameValuePairs.add(new BasicNameValuePair("customer[email]", email));
        nameValuePairs.add(new BasicNameValuePair("customer[first_name]", first_name));
        nameValuePairs.add(new BasicNameValuePair("customer[last_name]", last_name));
        nameValuePairs.add(new BasicNameValuePair("customer[phone]", phone));
        nameValuePairs.add(new BasicNameValuePair("customer[password]", password));
        nameValuePairs.add(new BasicNameValuePair("customer[password_confirmation]", confirmation));
        // Booleans are sent as the text "true" or "false".
        nameValuePairs.add(new BasicNameValuePair("customer[notification_push]", Boolean.toString(notification_push)));
        // The server field is notification_mail, even though the parameter is named
        // notification_email.
        nameValuePairs.add(new BasicNameValuePair("customer[notification_mail]", Boolean.toString(notification_email)));
        PostWsAsyncCall createAccountTask = new PostWsAsyncCall(WsConfig.CREATE_ACCOUNT, consumer, true, nameValuePairs, Account.class, context);
        createAccountTask.execute();
        return createAccountTask;
    }

    /**
     * Sends a PUT with no business id. The literal "ID" in the EDIT_CONTACT path is replaced by
     * the signed-in user's id, so a user id of 42 turns each "ID" into "42". String.replace
     * substitutes every occurrence, not just the first.
     */
    public static AsyncTask<Object, Integer, ResponseModel> requestEditAccount(WsCallBack consumer, ContactInfo contactInfo, Notifications notifications, Context context) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>(10);
        nameValuePairs.add(new BasicNameValuePair("customer[first_name]", contactInfo.getFirstName()));
        nameValuePairs.add(new BasicNameValuePair("customer[last_name]", contactInfo.getLastName()));
        nameValuePairs.add(new BasicNameValuePair("customer[address]", contactInfo.getAddress()));
        nameValuePairs.add(new BasicNameValuePair("customer[city]", contactInfo.getCity()));
        nameValuePairs.add(new BasicNameValuePair("customer[state]", contactInfo.getState()));
        nameValuePairs.add(new BasicNameValuePair("customer[zip]", contactInfo.getZip()));
        nameValuePairs.add(new BasicNameValuePair("customer[phone]", contactInfo.getPhone()));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_push]", Boolean.toString(notifications.notification_push)));
        nameValuePairs.add(new BasicNameValuePair("customer[notification_mail]", Boolean.toString(notifications.notification_mail)));
        PutWsAsyncCall editAccountTask = new PutWsAsyncCall(WsConfig.EDIT_CONTACT.replace("ID", "" + ZensaTroClient.getInstance().getUser_id()), consumer, true, nameValuePairs, Account.class, context);
        editAccountTask.execute();
        return editAccountTask;
    }

    /**
     * Always runs on the response of a sign-in or sign-up and rewrites all session keys in one
     * commit. On success it returns the parsed Account. On failure it returns a new blank Account
     * rather than null, so callers never need a null check.
     */
    public static Account doAfterAuthenticate(ResponseModel response, String email, String password, String className) {
        Account account;
        SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences().edit();
        // Clearing the cached token first means the next authorized call fetches a fresh token
        // with the new credentials, instead of reusing one issued to the previous user.
        Application.getInstance().saveToken(null);
        if (response.isValid()) {
            account = (Account) response.getResult();
            ZensaTroClient.getInstance().setAccount(account);
            Log.d(className, "User authenticated " + email);
            editor.putBoolean("authenticated", true);
            editor.putString("username", email);
            // The password is removed from preferences and kept only in memory in the
            // ZensaTroClient singleton. getAuthorizedUrl reads it from there for the password
            // grant and for basic auth.
            editor.remove("password");
            ZensaTroClient.getInstance().setPassword(password);
            editor.putInt("user_id", account.getUser().getId());
            editor.putBoolean("vendor", account.isVendor());
            // commit writes synchronously, so the flags are stored before this method returns.
            editor.commit();
            FlurryAgent.setUserId(email);
            // Registers for push only when there is no registration id yet (an empty string), so
            // repeated sign-ins do not register again.
            if (GCMRegistrar.getRegistrationId(Application.getInstance()).equals("")) {
                GCMRegistrar.register(Application.getInstance(), Application.getInstance().getStaticResources().getString(R.string.GCM_SENDER_ID));
            }
        } else {
            // In the failure branch, the user_id of -1 and the empty username and password mark
            // the session as signed out.
            Log.d(className, "authenticate failed for " + email);
            editor.putBoolean("authenticated", false);
            editor.putString("username", "");
            editor.putString("password", "");
            ZensaTroClient.getInstance().setPassword("");
            editor.putInt("user_id", -1);
            editor.putBoolean("vendor", false);
            editor.commit();
            account = new Account();
        }
        return account;
    }

    /**
     * The response type is null, so executeAndReadResponse skips JSON parsing and the callback
     * sees only the status code. Only the email is sent.
     */
    public static AsyncTask<Object, Integer, ResponseModel> doForgotPassword(WsCallBack consumer, String email, Context context) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("email", email));
        PostWsAsyncCall forgotPasswordTask = new PostWsAsyncCall(WsConfig.FORGOT_PASSWORD, consumer, true, nameValuePairs, null, context);
        forgotPasswordTask.execute();
        return forgotPasswordTask;
    }
}
