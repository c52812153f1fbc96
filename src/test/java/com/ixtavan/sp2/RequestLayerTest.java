/*
 * Calls each request processor the way app code does, with a callback, against the server that
 * Host.server() returns, and checks what reaches onRequestSuccess or onRequestFailed. The call
 * helper wraps these asynchronous processors: it hands over a new Reply and polls until one of its
 * two fields is set. Tests walk whole flows, such as sign-up, code check, session check and
 * logout. The failure test points Constants.SERVER_URL at URLs that give a non-JSON page or no
 * answer, to see the error text.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ixtavan.sp2.server.listeners.JsonArrayRequestCallback;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.AuthLoginProcessor;
import com.ixtavan.sp2.server.processors.ChangePasswordProcessor;
import com.ixtavan.sp2.server.processors.FacebookLoginProcessor;
import com.ixtavan.sp2.server.processors.GetDiscoveryUrlProcessor;
import com.ixtavan.sp2.server.processors.GetMenuItemsProcessor;
import com.ixtavan.sp2.server.processors.GoogleLoginProcessor;
import com.ixtavan.sp2.server.processors.LoginProcessor;
import com.ixtavan.sp2.server.processors.LogoutProcessor;
import com.ixtavan.sp2.server.processors.ResendSignupSMSProcessor;
import com.ixtavan.sp2.server.processors.SignupProcessor;
import com.ixtavan.sp2.server.processors.VerifyChangePasswordProcessor;
import com.ixtavan.sp2.server.processors.VerifySignupProcessor;
import com.ixtavan.sp2.server.processors.WechatLoginProcessor;
import com.ixtavan.sp2.server.processors.WeiboLoginProcessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The processors as their callers use them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private Application app;
    private StubServer server;

    /** What a processor hands its callback. */
    static class Reply implements JsonRequestCallback {
        /**
         * Volatile, so a value written by whichever thread runs the callback is seen by the
         * polling loop in Host.await.
         */
        volatile JSONObject ok;
        volatile String failed;

        @Override
        public void onRequestSuccess(JSONObject result) {
            ok = result;
        }

        @Override
        public void onRequestFailed(String error) {
            failed = error;
        }
    }

    /**
     * Lets each test pass its processor call as a lambda that receives the Reply to fill.
     */
    interface Call {
        void send(Reply reply);
    }

    private Reply call(Call call) throws Exception {
        Reply reply = new Reply();
        call.send(reply);
        // Returns once either field is set; the caller then reads ok or failed, depending on the
        // outcome it expects.
        Host.await(() -> reply.ok != null || reply.failed != null);
        return reply;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // failuresReachTheCallbackAsText changes this static URL, so it is reset before every
        // test.
        Constants.SERVER_URL = server.base();
    }

    @Test
    public void signUpLogInCheckTheSessionAndLogOut() throws Exception {
        // A number none of the other tests here signs up, so each test's account is separate.
        String number = "13800000001";
        assertEquals(1, call(r -> new SignupProcessor(app).request(app, "86", number, "Ann Lee", r)).ok.getInt("result"));
        assertNotNull(call(r -> new ResendSignupSMSProcessor(app).request(app, "86", number, "Ann Lee", r)).ok);
        String code = server.lastCode("86" + number);
        // code + "1" is one character longer than the texted code, so it can never match.
        assertEquals("Wrong code", call(r -> new VerifySignupProcessor(app).request(app, "86", number, code + "1", r)).failed);

        JSONObject profile = call(r -> new VerifySignupProcessor(app).request(app, "86", number, code, r)).ok;
        assertEquals("Ann Lee", profile.getString("nickname"));
        // The session id is nested under the sessionID object of the verified profile.
        String session = profile.getJSONObject("sessionID").getString("session_id");
        // The session check takes the full number, country code included, as the openid.
        assertEquals("86" + number, call(r -> new AuthLoginProcessor(app).request(app, "86" + number, session, r)).ok.getString("openid"));

        assertNotNull(call(r -> new LogoutProcessor(app).request(app, "86" + number, session, r)).ok);
        // After logout, the same session fails the check, and a second logout is refused as well.
        assertEquals("INVALID TOKEN", call(r -> new AuthLoginProcessor(app).request(app, "86" + number, session, r)).failed);
        assertEquals("Not logged in", call(r -> new LogoutProcessor(app).request(app, "86" + number, session, r)).failed);
    }

    @Test
    public void aLoginCodeGoesOnlyToAKnownNumber() throws Exception {
        // The refusal text carries the full number, country code included.
        assertEquals("No account for 8613800000002", call(r -> new LoginProcessor(app).request(app, "86", "13800000002", r)).failed);
        call(r -> new SignupProcessor(app).request(app, "86", "13800000002", "Bo", r));
        assertNotNull(call(r -> new LoginProcessor(app).request(app, "86", "13800000002", r)).ok);
    }

    @Test
    public void aPasswordIsChangedWithTheTextedCode() throws Exception {
        String number = "13800000003";
        assertEquals("No account for this number", call(r -> new ChangePasswordProcessor(app).request(app, "86", number, r)).failed);
        call(r -> new SignupProcessor(app).request(app, "86", number, "Cy", r));
        assertNotNull(call(r -> new ChangePasswordProcessor(app).request(app, "86", number, r)).ok);
        String code = server.lastCode("86" + number);
        assertEquals("Wrong code", call(r -> new VerifyChangePasswordProcessor(app).request(app, "86", number, "new-pw", code + "1", r)).failed);
        // The password stays unset until the correct code is given.
        assertNull(server.password("86" + number));
        assertNotNull(call(r -> new VerifyChangePasswordProcessor(app).request(app, "86", number, "new-pw", code, r)).ok);
        assertEquals("new-pw", server.password("86" + number));
    }

    @Test
    public void signInServicesLogInWithTheirTokens() throws Exception {
        assertNotNull(call(r -> new FacebookLoginProcessor(app).request(app, "fb-token", r)).ok.getString("sessionID"));
        // An empty token is refused with this text, the same text the Facebook failure toast in
        // MeAndLoginTabsTest waits for.
        assertEquals("No Facebook token", call(r -> new FacebookLoginProcessor(app).request(app, "", r)).failed);
        assertEquals("Google user", call(r -> new GoogleLoginProcessor(app).request(app, "g-token", r)).ok.getString("nickname"));
        assertEquals("weibo-42", call(r -> new WeiboLoginProcessor(app).request(app, "wb-token", 42L, r)).ok.getString("openid"));
        assertEquals("No WeChat token", call(r -> new WechatLoginProcessor(app).request(app, "", r)).failed);
        assertEquals("WeChat user", call(r -> new WechatLoginProcessor(app).request(app, "wx-code", r)).ok.getString("nickname"));
        // A code with characters that a query reserves reaches the server as it is.
        assertEquals("wechat-" + Integer.toHexString("wx+code/1=".hashCode()), call(r -> new WechatLoginProcessor(app).request(app, "wx+code/1=", r)).ok.getString("openid"));
    }

    @Test
    public void failuresReachTheCallbackAsText() throws Exception {
        // A one-element array lets the anonymous callback store a result that the test then reads.
        final String[] menu = new String[1];
        new GetMenuItemsProcessor(app).request(app, "no-such-menu", new JsonArrayRequestCallback() {
            @Override
            public void onRequestSuccess(JSONArray result) {
                menu[0] = result.toString();
            }

            @Override
            public void onRequestFailed(String error) {
                menu[0] = error;
            }
        });
        Host.await(() -> menu[0] != null);
        assertEquals("No menu named no-such-menu", menu[0]);

        // A page where JSON is due.
        Constants.SERVER_URL = server.base() + "page/home?";
        assertEquals("UNKNOWN ERROR", call(r -> new GetDiscoveryUrlProcessor(app).request(app, r)).failed);
        // Nothing answers.
        Constants.SERVER_URL = "http://127.0.0.1:1/";
        assertEquals("CONNECTION ERROR", call(r -> new GetDiscoveryUrlProcessor(app).request(app, r)).failed);
    }
}
