/*
 * Exercises the app's account calls end to end through Robolectric, against a StoreServer
 * listening on a free local port. Each call is an AsyncTask that is run to completion, after which
 * the single ResponseModel its callback delivered is checked. The server is held in a static field
 * and started only once, and its URL is put into a system property before WsConfig is first used.
 * Customers persist on that server across tests, so every test signs up a different email, since
 * reusing one would get 422. Session checks read the same shared preferences that ZensaTroClient
 * reads.
 */
package com.zensatro.controller.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.Account;
import com.zensatro.model.ContactInfo;
import com.zensatro.model.Notifications;
import com.zensatro.model.OAuthToken;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.server.StoreServer;
import com.zensatro.ui.activities.NoInternetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The account calls as the app makes them, against the stand-in store server from stubs/
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {
    /**
     * Static, so one server and every customer it has stored outlive each test instance; JUnit
     * builds a new instance for every test.
     */
    private static StoreServer server;
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback and emptied by await, which takes exactly one entry per call.
     */
    private final List<ResponseModel> received = new ArrayList<>();
    /**
     * Method reference to add, so each delivery is appended to received.
     */
    private final WsCallBack callBack = received::add;

    @Before
    public void startServer() throws Exception {
        // WsConfig reads the server's address once, when it is first used
        if (server == null) {
            // Port 0 lets the JDK choose a free port. The OAuth client id and secret come from the
            // app's own strings, so the token endpoint accepts the app's requests.
            server = new StoreServer(0, app.getString(R.string.OAUTH_CLIENT_ID), app.getString(R.string.OAUTH_CLIENT_SECRET));
            // The trailing slash is needed because WsConfig appends paths such as customers
            // directly.
            System.setProperty("zensatro.server_url", "http://127.0.0.1:" + server.getPort() + "/");
        }
    }

    // Runs a call to its end and gives what its callback received
    private ResponseModel await(AsyncTask<Object, Integer, ResponseModel> task) throws Exception {
        // get waits only for the background work, and throws if 30 seconds pass first. Idling the
        // main looper then runs what AsyncTask posted there, such as onPostExecute, before the
        // result is checked.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A missing or second delivery fails the test here.
        assertEquals(1, received.size());
        return received.remove(0);
    }

    /**
     * Signs up with the password secret typed twice, then signs in and passes the response to
     * doAfterAuthenticate. The session and token this leaves behind are what later checks rely on.
     * Returns the account doAfterAuthenticate gives.
     */
    private Account createAndSignIn(String email) throws Exception {
        assertTrue(await(AuthenticationService.requestAccount(callBack, email, "Ada", "Lovelace", "555 0100", "secret", "secret", true, false, app)).isValid());
        ResponseModel response = await(AuthenticationService.requestAuthenticate(callBack, email, "secret", app));
        return AuthenticationService.doAfterAuthenticate(response, email, "secret", "AccountCallsTest");
    }

    /**
     * Shows Robolectric ran Application.onCreate: the singleton is this app, and the client
     * carries the business id resource.
     */
    @Test
    public void startMakesTheClientReadyFromTheManifest() {
        assertSame(app, Application.getInstance());
        assertTrue(ZensaTroClient.hasBeenInitialized());
        assertEquals(app.getStaticResources().getInteger(R.integer.business_id), ZensaTroClient.getInstance().getApplicationDescription().getBusinessId());
    }

    /**
     * The server numbers customers from 1 upward, so any positive id shows a real new account.
     */
    @Test
    public void createAccountAnswersTheNewAccount() throws Exception {
        ResponseModel response = await(AuthenticationService.requestAccount(callBack, "new@example.com", "Ada", "Lovelace", "555 0100", "secret", "secret", false, true, app));
        assertTrue(response.isValid());
        assertTrue(((Account) response.getResult()).getUser().getId() > 0);
    }

    @Test
    public void signInKeepsTheSessionAndAWrongPasswordClearsIt() throws Exception {
        Account account = createAndSignIn("signin@example.com");
        SharedPreferences session = app.getSharedPreferences();
        // The session keeps the flag and the email, but nothing under the password key.
        assertTrue(session.getBoolean("authenticated", false));
        assertEquals("signin@example.com", session.getString("username", null));
        assertNull(session.getString("password", null));
        assertEquals(account.getUser().getId(), ZensaTroClient.getInstance().getUser_id());
        assertTrue(ZensaTroClient.getInstance().isAuthenticated());

        // A wrong password gets 401. doAfterAuthenticate must then return an account without a
        // user and clear the session: flag false, username emptied, user id back to -1.
        ResponseModel wrong = await(AuthenticationService.requestAuthenticate(callBack, "signin@example.com", "guess", app));
        assertFalse(wrong.isValid());
        assertNull(AuthenticationService.doAfterAuthenticate(wrong, "signin@example.com", "guess", "AccountCallsTest").getUser());
        assertFalse(ZensaTroClient.getInstance().isAuthenticated());
        assertEquals("", session.getString("username", null));
        assertEquals(-1, ZensaTroClient.getInstance().getUser_id());
    }

    @Test
    public void editAccountPutsTheContactAndNotificationsOfTheSignedInUser() throws Exception {
        Account account = createAndSignIn("edit@example.com");
        // Only mail is switched on; push stays false.
        Notifications notifications = new Notifications();
        notifications.notification_mail = true;
        ContactInfo contact = new ContactInfo("Grace", "Hopper", "1 Main St", "Arlington", "VA", "22201", "555 0199");
        ResponseModel response = await(AuthenticationService.requestEditAccount(callBack, contact, notifications, app));
        assertTrue(response.isValid());
        // The response's id must be the signed-in user's, so the PUT went to that user's record
        // and passed the server's credential check.
        assertEquals(account.getUser().getId(), ((Account) response.getResult()).getUser().getId());

        // Another user signed in edits their own account, not with the first user's token
        Account other = createAndSignIn("edit2@example.com");
        response = await(AuthenticationService.requestEditAccount(callBack, contact, notifications, app));
        assertTrue(response.isValid());
        assertEquals(other.getUser().getId(), ((Account) response.getResult()).getUser().getId());
    }

    /**
     * A null form list must still send a request. The PUT to the user's own record succeeds, and
     * since the server checks credentials, the call must carry them. The POST to forgot-password
     * has no email, so the server finds no customer and answers 404.
     */
    @Test
    public void callsWithoutFormParametersAreSentWithAnEmptyBody() throws Exception {
        Account account = createAndSignIn("empty@example.com");
        String url = WsConfig.EDIT_CONTACT.replace("ID", "" + account.getUser().getId());
        assertTrue(await(new PutWsAsyncCall(url, callBack, true, null, Account.class, app).execute()).isValid());
        assertEquals(404, await(new PostWsAsyncCall(WsConfig.FORGOT_PASSWORD, callBack, false, null, null, app).execute()).getStatusCode());
    }

    /**
     * For a known email the server replies 200 with an empty JSON object; the call is expected to
     * leave the result null rather than parse it.
     */
    @Test
    public void forgotPasswordAnswersOnlyTheStatus() throws Exception {
        createAndSignIn("forgot@example.com");
        ResponseModel response = await(AuthenticationService.doForgotPassword(callBack, "forgot@example.com", app));
        assertTrue(response.isValid());
        assertNull(response.getResult());
    }

    /**
     * After the DELETE the customer is gone, so signing in again with the same password fails.
     */
    @Test
    public void deleteRemovesTheSignedInCustomer() throws Exception {
        Account account = createAndSignIn("delete@example.com");
        String url = WsConfig.EDIT_CONTACT.replace("ID", "" + account.getUser().getId());
        assertTrue(await(new DeleteWsAsyncCall(url, callBack, true, app).execute()).isValid());
        assertFalse(await(AuthenticationService.requestAuthenticate(callBack, "delete@example.com", "secret", app)).isValid());
    }

    @Test
    public void noConnectionOpensNoInternetActivityWithItsMessage() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connecting there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A started Activity serves as the context, so its shadow can report the intent the call
        // starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        await(new DeleteWsAsyncCall("http://127.0.0.1:" + closedPort + "/customers/1", callBack, false, caller).execute());
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(NoInternetActivity.class.getName(), next.getComponent().getClassName());
        NoInternetActivity shown = Robolectric.buildActivity(NoInternetActivity.class, next).setup().get();
        // The cast requires the layout's root to be a TextView; its text must be the no_internet
        // string.
        TextView message = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.no_internet), message.getText().toString());
    }

    /**
     * Worked case: with 61 s left, the cached token is reused and the URL is unchanged. With 59 s
     * left, a new token is fetched, so both the URL and the app's token change. The reuse limit
     * therefore lies between 59 and 61 seconds.
     */
    @Test
    public void tokenIsReusedWhileAMinuteIsLeftAndFetchedAnewAfter() throws Exception {
        createAndSignIn("token@example.com");
        String first = AbstractWsAsyncCall.getAuthorizedUrl(WsConfig.FORGOT_PASSWORD);
        OAuthToken token = app.getToken();
        // The token travels as the access_token query parameter at the end of the URL.
        assertTrue(first.endsWith("?access_token=" + token.getAccessToken()));
        token.setTime_expire(System.currentTimeMillis() + 61000L);
        assertEquals(first, AbstractWsAsyncCall.getAuthorizedUrl(WsConfig.FORGOT_PASSWORD));
        token.setTime_expire(System.currentTimeMillis() + 59000L);
        assertNotEquals(first, AbstractWsAsyncCall.getAuthorizedUrl(WsConfig.FORGOT_PASSWORD));
        // The app now holds another token, while the old object keeps its old value.
        assertNotEquals(token.getAccessToken(), app.getToken().getAccessToken());
    }

    @Test
    public void everyCallCarriesVersionBuildPlatformAndAppId() {
        // OkHttp's build refuses a builder without a URL, so any valid one is set.
        Request.Builder request = new Request.Builder().url(WsConfig.SERVER_URL);
        AbstractWsAsyncCall.addHeaders(request);
        Request built = request.build();
        assertEquals("1.0", built.header("version"));
        assertEquals("1", built.header("build"));
        assertEquals("android", built.header("platform"));
        // Apart from appid, which comes from the application_id resource, the expected header
        // values are fixed in this test.
        assertEquals("" + app.getResources().getInteger(R.integer.application_id), built.header("appid"));
    }

    @Test
    public void aCallThatThrowsComesBackAsLocalException() throws Exception {
        // "no url" can't be parsed as a URL, so the call fails before any server is reached and
        // must report LOCAL_EXCEPTION.
        ResponseModel response = await(new PostWsAsyncCall("no url", callBack, false, new ArrayList<>(), null, app).execute());
        assertEquals(ResponseModel.LOCAL_EXCEPTION, response.getStatusCode());
        assertFalse(response.isValid());
    }
}
