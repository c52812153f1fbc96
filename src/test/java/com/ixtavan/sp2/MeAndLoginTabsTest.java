/*
 * Drives the Login and Me tab activities under Robolectric against the server that Host.server()
 * returns, pointing Constants.SERVER_URL at it before each test. A sign-in is simulated in three
 * steps: click a provider row, take the activity-for-result intent the tab started, and feed back
 * a hand-built result intent. The tests then wait for MainActivity's tab host to switch to "iMe"
 * and check what landed in SharedPrefHelper, on Home's WebView and in the Me tab's views. The main
 * field is built lazily by tab() and read by every helper that looks at the tab bar, so tab() must
 * run before any of them. Logout is checked locally and also by asking the server whether the
 * session is still accepted.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtavan.sp2.server.processors.AuthLoginProcessor;
import com.ixtavan.sp2.server.processors.SignupProcessor;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Login and Me tabs against the server stand-in: Facebook and Google sign-in, the profile, logout, back. */
@RunWith(RobolectricTestRunner.class)
public class MeAndLoginTabsTest {
    private Application app;
    /**
     * Root URL of the server; the expected avatar and profile page URLs are built from it.
     */
    private String base;
    /**
     * Null until the first tab() call, then reused for the rest of the test, so assertions on the
     * tab bar or tab host need a tab() call first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = Host.server().base();
        // Constants.SERVER_URL is static and RequestLayerTest also changes it, so it is reset
        // before every test.
        Constants.SERVER_URL = base;
        // Home's first page, as HomeActivity makes it.
        Constants.mViews.clear();
        // Cleared first so index 0 is this test's page; assertLoggedIn reads the WebView from
        // index 0.
        Constants.mViews.add(LayoutInflater.from(app).inflate(R.layout.hsm_page, null));
    }

    /** The tab bar and the two tabs, each tab's activity started as its TabHost would. */
    private <T extends Activity> T tab(Class<T> type) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Each call builds a new activity of the given type, so two calls for the same type give
        // two separate instances; only the MainActivity is shared.
        T tab = Robolectric.buildActivity(type).setup().get();
        // The Facebook SDK asks for Google's advertising-id service, which is not the host's to run.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return tab;
    }

    private void stored(String openid) {
        // Writes a logged-in profile the way the app stores one, so a Me tab built afterwards
        // shows "Ann", the openid and the server's avatar without a sign-in.
        SharedPrefHelper.set(app, "profile_nickname", "Ann");
        SharedPrefHelper.set(app, "profile_headimgurl", base + "images/avatar.png");
        SharedPrefHelper.set(app, "profile_openid", openid);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(MeLocalActivity me, int row) {
        ListView list = (ListView) me.findViewById(R.id.profile_list);
        // Builds the row's view from the adapter and passes the row as both position and id, which
        // fires the list's item click listener the way a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What FacebookActivity hands back to the request it was started with: the user's token. */
    private Intent facebookAnswer(Intent request, String token) throws Exception {
        // A Parcel has no field names, so the writes below must match, in order and type, what
        // LoginClient$Result's CREATOR reads back.
        Parcel p = Parcel.obtain();
        p.writeString("SUCCESS");
        p.writeParcelable(new AccessToken(token, app.getString(R.string.facebook_app_id), "fb-user",
                Arrays.asList("public_profile", "email"), null, null, null, null, null), 0);
        p.writeString(null);
        p.writeString(null);
        // The request written into the result is the one taken from the started intent, so the
        // result answers that same request.
        p.writeParcelable(request.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), 0);
        p.writeInt(-1);
        p.writeInt(-1);
        // Rewinds to the start so createFromParcel reads from the first write.
        p.setDataPosition(0);
        // The Creator is reached by reflection, through the class's binary name and its public
        // static CREATOR field.
        Object result = ((Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR").get(null)).createFromParcel(p);
        Bundle b = new Bundle();
        b.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) result);
        return new Intent().putExtras(b);
    }

    private IntentForResult facebookStarted(LoginActivity2 login) {
        login.findViewById(R.id.ll_facebook).performClick();
        // Returns the latest start-for-result request, with the intent and request code that
        // receiveResult must be given back.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** What SignInHubActivity hands back: the account with its ID token. */
    private Intent googleAnswer(String idToken) throws Exception {
        // Only tokenId varies between tests; passing an empty idToken gives an account with an
        // empty token.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"tokenId\":\"" + idToken
                + "\",\"expirationTime\":\"" + Long.MAX_VALUE / 2000 + "\",\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[]}"));
    }

    private IntentForResult googleStarted(LoginActivity2 login) {
        login.findViewById(R.id.ll_google).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult matches the answer to this request code when it calls the tab's
        // onActivityResult.
        assertEquals(1003, started.requestCode);
        return started;
    }

    /**
     * Logged in as the stand-in's account for the token: the profile and cookie stored, Home's page
     * told, the login broadcast, the Me tab shown with the user.
     */
    private void assertLoggedIn(String action, String openid, String nickname, MeLocalActivity me) throws Exception {
        // Waited for first because the login completes only after an asynchronous server reply;
        // the checks below run after the switch.
        Host.await(() -> "iMe".equals(main.getTabHost().getCurrentTabTag()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
        assertEquals(openid, SharedPrefHelper.getString(app, "profile_openid"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_me).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_login).getVisibility());
        assertEquals(nickname, SharedPrefHelper.getString(app, "profile_nickname"));
        assertEquals(base + "images/avatar.png", SharedPrefHelper.getString(app, "profile_headimgurl"));
        String cookie = SharedPrefHelper.getString(app, "auth_cookie");
        WebView home = (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
        // The stored cookie is passed verbatim into set_login_cookie on Home's WebView, so the two
        // must match character for character.
        assertEquals("javascript:set_login_cookie(\"" + cookie + "\")", shadowOf(home).getLastLoadedUrl());
        assertEquals(nickname, text(me, R.id.profile_username));
        assertEquals(openid, text(me, R.id.profile_info));
        // Row 2 of the profile list is the login/logout row; its label changes between
        // profile_login and profile_logout with the login state.
        assertEquals(app.getString(R.string.profile_logout), row(me, 2));
        assertAvatar(me);
        // The loading dialog that the sign-in opened must be closed by the end.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private String row(MeLocalActivity me, int row) {
        ListView list = (ListView) me.findViewById(R.id.profile_list);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.profile_itemText)).getText().toString();
    }

    /** The stand-in's 64-pixel avatar, fetched by the image loader, in place of the 96-pixel default. */
    private void assertAvatar(MeLocalActivity me) throws Exception {
        ImageView avatar = (ImageView) me.findViewById(R.id.profile_image);
        // The image loader hands a fetched image on 100 ms after it came.
        Host.await(() -> {
            // Each poll advances the main looper by 100 ms so the loader's delayed hand-off can
            // run; the width check tells the fetched 64-pixel image from the 96-pixel default.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64;
        });
    }

    /** Whether the stand-in refuses the session, asked as the app checks a stored login. */
    private boolean refused(String openid, String session) throws Exception {
        RequestLayerTest.Reply reply = new RequestLayerTest.Reply();
        // Uses AuthLoginProcessor, the same check the app makes on a stored login; the result is
        // true once the server sends a failure and false on a success.
        new AuthLoginProcessor(app).request(app, openid, session, reply);
        Host.await(() -> reply.ok != null || reply.failed != null);
        return reply.failed != null;
    }

    /** The Me tab's logout ends the session at the stand-in. */
    private void logOut(MeLocalActivity me, String session) throws Exception {
        String openid = SharedPrefHelper.getString(app, "profile_openid");
        // Checked first, so the later refusal shows that the logout ended a session that had been
        // valid.
        assertFalse(refused(openid, session));
        click(me, 2);
        // Polled because the logout request reaches the server asynchronously after the click.
        Host.await(() -> refused(openid, session));
    }

    @Test
    public void facebookSignInLogsInShowsTheMeTabAndLogsOut() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        MeLocalActivity me = tab(MeLocalActivity.class);
        IntentForResult started = facebookStarted(login);
        // Hands the result to the Login tab as if FacebookActivity had returned it.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, facebookAnswer(started.intent, "fb-token"));
        // The expected openid is "fb-" plus the hex of the token string's hashCode, which is the
        // openid the server assigns for that token; the nickname also comes from the server.
        assertLoggedIn("android.intent.facebook.login", "fb-" + Integer.toHexString("fb-token".hashCode()), "Facebook user", me);

        assertNotNull(AccessToken.getCurrentAccessToken());
        // After a Facebook login, the auth_cookie value itself is the session; the phone login
        // stores JSON with a session_id field instead.
        logOut(me, SharedPrefHelper.getString(app, "auth_cookie"));
        // Logout must also clear the Facebook SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookServerFailureShowsTheServersMessageAndClosesTheDialog() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        IntentForResult started = facebookStarted(login);
        // A token that reaches the server empty (nothing after '#' is sent), which it refuses.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, facebookAnswer(started.intent, "#"));
        Host.await(() -> "No Facebook token".equals(toast()));
        // This is null rather than the empty string a logout leaves, because no profile was ever
        // stored in this test.
        assertNull(SharedPrefHelper.getString(app, "profile_openid"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLoginTabOpensThePhoneLoginWhichLogsInShowsTheMeTabAndLogsOut() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        MeLocalActivity me = tab(MeLocalActivity.class);
        login.findViewById(R.id.ll_phone).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());

        LoginActivity phone = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        // Signs the number up directly so the server has an account and sends a code; the phone
        // screen's own login then uses that code.
        new SignupProcessor(app).request(app, "86", "13800000021", "Fay", new RequestLayerTest.Reply());
        // lastCode is keyed by country code plus number: "86" + "13800000021" gives
        // "8613800000021".
        Host.await(() -> Host.server().lastCode("8613800000021") != null);
        ((TextView) phone.findViewById(R.id.et_username)).setText("13800000021");
        ((TextView) phone.findViewById(R.id.et_login_active)).setText(Host.server().lastCode("8613800000021"));
        phone.findViewById(R.id.login).performClick();
        Host.await(() -> "iMe".equals(main.getTabHost().getCurrentTabTag()));
        assertEquals(app.getString(R.string.profile_logout), row(me, 2));

        // Here the cookie is JSON, so the session id is parsed out of it before the server is
        // asked.
        logOut(me, new JSONObject(SharedPrefHelper.getString(app, "auth_cookie")).getString("session_id"));
    }

    @Test
    public void googleSignInLogsInAndShowsTheMeTab() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        MeLocalActivity me = tab(MeLocalActivity.class);
        IntentForResult started = googleStarted(login);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, googleAnswer("g-token"));
        assertLoggedIn("android.intent.google.login", "google-" + Integer.toHexString("g-token".hashCode()), "Google user", me);
    }

    @Test
    public void aFailedGoogleSignInOrServerAnswerShowsLoginError() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        IntentForResult started = googleStarted(login);
        // A cancel comes back as RESULT_CANCELED with a status and makes no server call, so the
        // toast is already there without waiting.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals(app.getString(R.string.login_error), toast());

        // Cleared so the wait below cannot be met by the first toast.
        ShadowToast.reset();
        started = googleStarted(login);
        // An empty token gets past the Google step, but the server refuses it, so this toast
        // arrives asynchronously.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, googleAnswer(""));
        Host.await(() -> app.getString(R.string.login_error).equals(toast()));
        assertNull(SharedPrefHelper.getString(app, "profile_openid"));
    }

    @Test
    public void theLoadingDialogClosesWhenALoginBroadcastArrives() throws Exception {
        LoginActivity2 login = tab(LoginActivity2.class);
        for (String action : new String[] {"android.intent.facebook.login", "android.intent.google.login"}) {
            // The dialog is opened directly, without a sign-in, so only the broadcast can close
            // it.
            login.displayLoadingDialog();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // setPackage keeps the broadcast within the app, the form the next test shows the
            // app's receivers accept.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Runs the queued receiver on the main looper before the dialog is checked.
            ShadowLooper.idleMainLooper();
            assertFalse(action, loading.isShowing());
        }
    }

    @Test
    public void loginAndLogoutBroadcastsFromAnotherAppAreIgnored() throws Exception {
        stored("u1");
        MeLocalActivity me = tab(MeLocalActivity.class);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing a second package lets createPackageContext return a context whose broadcasts
        // come from that package.
        shadowOf(app.getPackageManager()).installPackage(other);
        Context foreign = app.createPackageContext(other.packageName, 0);
        String json = "{\"nickname\":\"Eve\",\"headimgurl\":\"" + base + "images/avatar.png\",\"openid\":\"eve\"}";
        // These carry no target package; after idling, the stored and shown profile must be
        // unchanged.
        foreign.sendBroadcast(new Intent("android.intent.wechat.login").putExtra("json", json));
        foreign.sendBroadcast(new Intent("android.intent.logout"));
        ShadowLooper.idleMainLooper();
        assertEquals("u1", SharedPrefHelper.getString(app, "profile_openid"));
        assertEquals("Ann", text(me, R.id.profile_username));
        // The Me tab is still visible, so the foreign logout broadcast was not acted on either.
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_me).getVisibility());

        // The same broadcast from the app itself logs in.
        app.sendBroadcast(new Intent("android.intent.wechat.login").setPackage(app.getPackageName()).putExtra("json", json));
        ShadowLooper.idleMainLooper();
        assertEquals("eve", SharedPrefHelper.getString(app, "profile_openid"));
        assertEquals("Eve", text(me, R.id.profile_username));
    }

    @Test
    public void theMeTabShowsTheProfileOrTheDefaultsAndOpensFavouritesAndHistory() throws Exception {
        MeLocalActivity loggedOut = tab(MeLocalActivity.class);
        // Nothing is stored yet, so the Me tab shows the default name and the login label in row
        // 2.
        assertEquals(app.getString(R.string.profile_username), text(loggedOut, R.id.profile_username));
        assertEquals(app.getString(R.string.profile_login), row(loggedOut, 2));

        stored("u1");
        MeLocalActivity me = tab(MeLocalActivity.class);
        assertEquals("Ann", text(me, R.id.profile_username));
        assertEquals("u1", text(me, R.id.profile_info));
        assertAvatar(me);
        String[] pages = {"user-favorites.html", "user-history.html"};
        // Rows 0 and 1 open ProfileActivity on the favourites and history pages, in that order.
        for (int row = 0; row < 2; row++) {
            click(me, row);
            Intent opened = shadowOf(me).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
            ProfileActivity page = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
            // The page's WebView is the first child of the activity's content view.
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(base + "mobile-app/pages/" + pages[row], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void logoutClearsTheProfileAndShowsTheLoginTab() throws Exception {
        stored("u1");
        MeLocalActivity me = tab(MeLocalActivity.class);
        assertAvatar(me);
        click(me, 2);
        ShadowLooper.idleMainLooper();
        // Logout leaves empty strings under the profile keys rather than null.
        assertEquals("", SharedPrefHelper.getString(app, "profile_openid"));
        assertEquals("", SharedPrefHelper.getString(app, "profile_nickname"));
        assertEquals(app.getString(R.string.profile_username), text(me, R.id.profile_username));
        assertEquals(app.getString(R.string.profile_info), text(me, R.id.profile_info));
        Drawable avatar = ((ImageView) me.findViewById(R.id.profile_image)).getDrawable();
        // getCreatedFromResId shows that the default drawable resource replaced the fetched
        // bitmap.
        assertEquals(R.drawable.default_profile, shadowOf(avatar).getCreatedFromResId());
        assertEquals("iLogin", main.getTabHost().getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_me).getVisibility());

        assertEquals(app.getString(R.string.profile_login), row(me, 2));
        // Once logged out, the same row starts LoginActivity2 instead.
        click(me, 2);
        assertEquals(LoginActivity2.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBackKeyOnTheseTabsAsksAgainThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        Activity[] tabs = {tab(LoginActivity2.class), tab(MeLocalActivity.class)};
        for (int press = 0; press < 3; press++) {
            if (press == 1) {
                Thread.sleep(2100); // the first press's two seconds have passed: it asks again
            }
            for (Activity a : tabs) {
                // Reset before each press so each assertion sees only that press's toast and exit.
                TestNextTvApplication.exited = false;
                ShadowToast.reset();
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Press 0 and press 1 only ask, because press 1 comes more than two seconds after
                // press 0. Press 2 follows press 1 at once, so it exits with no toast.
                assertEquals(press < 2 ? app.getString(R.string.again_to_exit) : null, toast());
                // The assertions require each tab to track its own last press: the Me tab's first
                // press comes within two seconds of the Login tab's, yet it must still only ask.
                assertEquals(press == 2, a.isFinishing());
                assertEquals(press == 2, TestNextTvApplication.exited);
            }
        }
    }
}
