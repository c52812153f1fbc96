/*
 * Each test opens a screen with Robolectric, types into its views and clicks them, while
 * Constants.SERVER_URL points at the StubServer that Host starts once. Server answers take effect
 * only while Host.await runs services and the main looper, so each one is waited for, usually by
 * watching for a toast. The server's lastCode and password show what it recorded. setUp also gives
 * Constants.mViews a single inflated page, so a login has a WebView to hand its cookie to.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavan.sp2.server.processors.SignupProcessor;
import com.ixtavan.sp2.wxapi.WXEntryActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Phone-number login, sign-up, password change and the WeChat, Weibo and QQ sign-ins, each from
 * its screen against the server stand-in, whose SMS outbox gives the code a phone would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;
    private StubServer server;
    /**
     * The WebView of that single page, where a login's set_login_cookie call is checked.
     */
    private WebView home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // Set before any screen is built, so every request goes to the StubServer.
        Constants.SERVER_URL = server.base();
        // Home's pages, which Home makes when it starts.
        Constants.mViews.clear();
        // Cleared first so a page left by another test does not stay first.
        Constants.mViews.add(LayoutInflater.from(app).inflate(R.layout.hsm_page, null));
        home = Constants.mViews.get(0).findViewById(R.id.hsmwebview);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here instead of passing silently.
        assertTrue(root.findViewById(id).performClick());
    }

    private static void awaitToast(String text) throws Exception {
        // A toast from earlier with the same text ends the wait at once, which is why tests call
        // ShadowToast.reset before awaiting a repeat.
        Host.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with this action, or null if none has been sent yet.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** Checks what every login leaves: the profile, the cookie in Home's first page and the broadcast. */
    private void assertLoggedIn(String action, String openid, String nickname) throws Exception {
        awaitToast(app.getString(R.string.login_success));
        assertEquals(openid, SharedPrefHelper.getString(app, "profile_openid"));
        assertEquals(nickname, SharedPrefHelper.getString(app, "profile_nickname"));
        // Every login in these tests gets the same avatar URL from the server.
        assertEquals(server.base() + "images/avatar.png", SharedPrefHelper.getString(app, "profile_headimgurl"));
        String cookie = SharedPrefHelper.getString(app, "auth_cookie");
        // The stored cookie is JSON whose uid is the openid, and the page's last loaded URL passes
        // that same text to set_login_cookie.
        assertEquals(openid, new JSONObject(cookie).getString("uid"));
        assertEquals("javascript:set_login_cookie(" + cookie + ")", shadowOf(home).getLastLoadedUrl());
        assertEquals(openid, new JSONObject(broadcast(action).getStringExtra("json")).getString("openid"));
    }

    private void signUpAtTheServer(String number) throws Exception {
        // Signs up with country code 86 through SignupProcessor. The server keys its codes by
        // country code plus number, so 13800000011 becomes 8613800000011. The wait ends once the
        // sign-up code exists.
        new SignupProcessor(app).request(app, "86", number, "Dee", new RequestLayerTest.Reply());
        Host.await(() -> server.lastCode("86" + number) != null);
    }

    @Test
    public void aLoginCodeIsAskedForAndTheButtonCountsDownBeforeAskingAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        Button getCode = login.findViewById(R.id.bt_login_get_active);
        click(root, R.id.bt_login_get_active);
        // Without a number the button only warns and stays enabled.
        assertEquals(app.getString(R.string.input_mobilenumber_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());

        type(root, R.id.et_username, "13800000011");
        click(root, R.id.bt_login_get_active);
        // The server refuses a number that has no account, and the button stays usable.
        awaitToast("No account for 8613800000011");
        assertTrue(getCode.isEnabled());

        signUpAtTheServer("13800000011");
        String signupCode = server.lastCode("8613800000011");
        click(root, R.id.bt_login_get_active);
        awaitToast("A code has been sent to 8613800000011");
        // A fresh code is sent, different from the sign-up code, and the button turns into a
        // countdown starting at 90.
        assertNotEquals(signupCode, server.lastCode("8613800000011"));
        assertFalse(getCode.isEnabled());
        assertEquals("90" + app.getString(R.string.signup_mobile_active_label_again), getCode.getText().toString());

        // After 90 seconds of looper time the label reads 0 and the button is still disabled; one
        // more second enables it, 91 seconds in all.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("0" + app.getString(R.string.signup_mobile_active_label_again), getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(getCode.isEnabled());

        // Cleared so the wait below needs a new toast, not the one from the first request.
        ShadowToast.reset();
        String code = server.lastCode("8613800000011");
        click(root, R.id.bt_login_get_active);
        awaitToast("A code has been sent to 8613800000011");
        assertNotEquals(code, server.lastCode("8613800000011"));
        assertFalse(getCode.isEnabled());
        assertEquals("90" + app.getString(R.string.signup_mobile_active_label_again), getCode.getText().toString());
    }

    @Test
    public void theCodeLogsInStoresTheProfileAndTellsTheApp() throws Exception {
        signUpAtTheServer("13800000012");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        // The checks run in order, first the missing number and then the missing code, and each
        // only shows a toast.
        click(root, R.id.login);
        assertEquals(app.getString(R.string.input_username_warning), ShadowToast.getTextOfLatestToast());
        type(root, R.id.et_username, "13800000012");
        click(root, R.id.login);
        assertEquals(app.getString(R.string.input_activecode_warning), ShadowToast.getTextOfLatestToast());

        // Appending 9 makes a wrong code; the server rejects it and no profile is stored.
        type(root, R.id.et_login_active, server.lastCode("8613800000012") + "9");
        click(root, R.id.login);
        awaitToast("Wrong code");
        assertNull(SharedPrefHelper.getString(app, "profile_openid"));

        type(root, R.id.et_login_active, server.lastCode("8613800000012"));
        click(root, R.id.login);
        // Phone-number login and sign-up share one broadcast action, while each social login has
        // its own.
        assertLoggedIn("android.intent.8sianmedia.login", "8613800000012", "Dee");
    }

    @Test
    public void signingUpShowsTheCaptchaTextsACodeResendsItAndLogsIn() throws Exception {
        RegisterNowActivity signup = Robolectric.buildActivity(RegisterNowActivity.class).setup().get();
        View page = signup.getWindow().getDecorView();
        ImageView captcha = signup.findViewById(R.id.image_signup_valid);
        // The captcha bitmap is kept to check that refresh replaces it with a different one.
        Object shown = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
        click(page, R.id.bt_signup_valid_refresh);
        assertNotEquals(shown, ((BitmapDrawable) captcha.getDrawable()).getBitmap());

        // The warnings come in order: number, nickname, then the sign-up code.
        click(page, R.id.bt_get_active);
        assertEquals(app.getString(R.string.input_mobilenumber_warning), ShadowToast.getTextOfLatestToast());
        type(page, R.id.et_mobile_number, "13800000013");
        click(page, R.id.bt_get_active);
        assertEquals(app.getString(R.string.input_nickname_warning), ShadowToast.getTextOfLatestToast());
        click(page, R.id.signup);
        assertEquals(app.getString(R.string.input_vcode_warning), ShadowToast.getTextOfLatestToast());

        // The nickname is typed into et_signup_password, and the login check below expects the
        // same nickname.
        type(page, R.id.et_signup_password, "Eve Ng");
        Button getCode = signup.findViewById(R.id.bt_get_active);
        click(page, R.id.bt_get_active);
        awaitToast("A code has been sent to 8613800000013");
        assertFalse(getCode.isEnabled());
        String code = server.lastCode("8613800000013");
        // 91 seconds covers the 90-second countdown and the tick that enables the button again.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        assertTrue(getCode.isEnabled());
        ShadowToast.reset();
        click(page, R.id.bt_get_active);
        awaitToast("A code has been sent to 8613800000013");
        assertNotEquals(code, server.lastCode("8613800000013"));
        assertFalse(getCode.isEnabled());
        assertEquals("90" + app.getString(R.string.signup_mobile_active_label_again), getCode.getText().toString());

        type(page, R.id.et_signup_active, server.lastCode("8613800000013"));
        click(page, R.id.signup);
        assertLoggedIn("android.intent.8sianmedia.login", "8613800000013", "Eve Ng");
        // A completed sign-up closes the sign-up screen.
        assertTrue(signup.isFinishing());
    }

    @Test
    public void forgetPasswordOpensThePasswordChangeWhichShowsEachAnswer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // login_forget starts ForgetPWDActivity, which is then built from that same intent.
        login.findViewById(R.id.login_forget).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPWDActivity.class.getName(), opened.getComponent().getClassName());

        ForgetPWDActivity forgetPwd = Robolectric.buildActivity(ForgetPWDActivity.class, opened).setup().get();
        View root = forgetPwd.getWindow().getDecorView();
        type(root, R.id.et_forget_number, "13800000014");
        click(root, R.id.bt_forget_get_code);
        awaitToast("No account for this number");
        signUpAtTheServer("13800000014");
        click(root, R.id.bt_forget_get_code);
        awaitToast("A code has been sent to 8613800000014");
        String code = server.lastCode("8613800000014");

        type(root, R.id.et_forget_password, "s3cret");
        // A wrong code leaves the server's password unset, and only the right one stores the new
        // password.
        type(root, R.id.et_forget_code, code + "9");
        click(root, R.id.bt_forget_submit);
        awaitToast("Wrong code");
        assertNull(server.password("8613800000014"));
        type(root, R.id.et_forget_code, code);
        click(root, R.id.bt_forget_submit);
        awaitToast("Password changed");
        assertEquals("s3cret", server.password("8613800000014"));
    }

    @Test
    public void weChatAnswersTheEntryActivityWhichLogsInAndClosesSignUp() throws Exception {
        // Cleared so WXEntryActivity creates the SDK object itself.
        Constants.api = null;
        RegisterNowActivity signup = Robolectric.buildActivity(RegisterNowActivity.class).setup().get();
        // The WeChat button starts WXEntryActivity, and that intent is then given to it as the
        // SDK's answer.
        click(signup.findViewById(R.id.signup_SocialLogin), R.id.social_llwechat);
        Intent answer = shadowOf(signup).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // The entry activity finishes right after setup while its login goes on, so the login is
        // awaited through the broadcast.
        assertTrue(entry.isFinishing());
        Host.await(() -> broadcast("android.intent.wechat.login") != null);
        String openid = SharedPrefHelper.getString(app, "profile_openid");
        // The openid is not known in advance; only its wechat- prefix is checked.
        assertTrue(openid, openid.startsWith("wechat-"));
        assertLoggedIn("android.intent.wechat.login", openid, "WeChat user");
        assertTrue(signup.isFinishing());

        // A failed login shows why.
        Constants.SERVER_URL = "http://127.0.0.1:1/";
        // With an unreachable server address, replaying the same answer ends in the connection
        // error toast.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        awaitToast("CONNECTION ERROR");
    }

    @Test
    public void weiboAuthorizesLogsInAndAnInvalidTokenShowsItsCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SocialLogin social = login.findViewById(R.id.login_SocialLogin);
        // The Weibo token is valid as soon as the click returns, before the login is awaited.
        click(social, R.id.social_llweibo);
        assertTrue(Constants.access_token_sina.isSessionValid());
        String openid = "weibo-" + Constants.access_token_sina.getUid();
        assertLoggedIn("android.intent.weibo.login", openid, "Weibo user");

        Bundle invalid = new Bundle();
        invalid.putString("code", "21327");
        // A bundle with a code and no token makes AuthListener show that code in a toast,
        // unchanged.
        social.new AuthListener().onComplete(invalid);
        assertEquals("21327", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHiddenQQButtonLogsInSetsTheTokenAndAsksForTheUserInfo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SocialLogin social = login.findViewById(R.id.login_SocialLogin);
        // The QQ button is GONE, yet performClick still runs its listener.
        assertEquals(View.GONE, social.findViewById(R.id.social_llqq).getVisibility());
        click(social, R.id.social_llqq);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(social.getQQTencent().isSessionValid());
        assertNotNull(social.getQQTencent().getQQToken().getOpenId());
        // The user info answer waits on the handler: the profile and the avatar.
        assertTrue(social.mHandler.hasMessages(0) && social.mHandler.hasMessages(1));
    }

    @Test
    public void theHeaderShowsEachScreensTitle() {
        Activity[] screens = {Robolectric.buildActivity(LoginActivity.class).setup().get(),
                Robolectric.buildActivity(RegisterNowActivity.class).setup().get(),
                Robolectric.buildActivity(ForgetPWDActivity.class).setup().get()};
        // The third title is a literal string, not a resource.
        String[] titles = {app.getString(R.string.login_login), app.getString(R.string.signup_signup), "Reset password"};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], ((TextView) screens[i].findViewById(R.id.header_title)).getText().toString());
        }
    }
}
