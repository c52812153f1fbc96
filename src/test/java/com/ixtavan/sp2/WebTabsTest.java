/*
 * Covers the five web tabs in TABS plus the video, live-stream and share screens, each built by
 * Robolectric against the local server. setUp points SERVER_URL and NEW_PAGE at that server, seeds
 * a one-item menu and lists in pages the URL each tab should load, in TABS order. It also drains
 * the services the application started and resets the exit flag. Helpers find a tab's WebView by
 * walking its views, call bridge methods by name through reflection, set the active network and
 * read the next started activity after idling the main looper. Tests drive the WebViewClient,
 * WebChromeClient and NextTv bridge callbacks directly, then check loads, dialogs, tags,
 * orientation and back handling.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Home and the web tabs (News, VIP, Live, Interact), and the video, live-stream and share screens. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    /**
     * Index t of TABS pairs with index t of pages. Index 0, Home, keeps its WebView in the shared
     * page list, and several tests leave it out.
     */
    private static final List<Class<? extends Activity>> TABS = Arrays.asList(HomeActivity.class,
            NewsActivity.class, TrendingActivity.class, LiveActivity.class, InteractActivity.class);
    private Application app;
    private String base;
    /**
     * The URL each tab should load, in TABS order; Home's is its seeded first menu URL.
     */
    private List<String> pages;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = Host.server().base();
        Constants.SERVER_URL = base;
        // Set by hand because the discovery-url command does not run here.
        Constants.NEW_PAGE = base + "page/news";
        Constants.mNames.clear();
        Constants.mUrls.clear();
        // A one-item menu, so Home has a first page without running the header-menu command.
        Constants.mNames.add("Home");
        Constants.mUrls.add(base + "page/home");
        pages = Arrays.asList(base + "page/home", Constants.NEW_PAGE, base + "main-mobile/#todays-features",
                base + "mobile-live/", base + "hotspot/");
        // The application's own start-up commands are not run here.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        TestNextTvApplication.exited = false;
    }

    /**
     * Depth-first search that returns v itself or the first descendant of the given type, in child
     * order. Returns null when none exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tab's WebView; Home's is its first page's. */
    private static WebView webView(Activity a) {
        // Home's WebView is searched in Constants.mViews.get(0), not the window, so Home must
        // already have built its first page.
        return find(a instanceof HomeActivity ? Constants.mViews.get(0) : a.getWindow().getDecorView(), WebView.class);
    }

    private static ViewGroup menuItems(HomeActivity home) {
        // The menu row is the first child of the first child of the container, the same path
        // StartTest uses.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.hsm_container)).getChildAt(0)).getChildAt(0);
    }

    private static WebView page(int i) {
        // Page i of Home's pager, taken from the shared view list in Constants.
        return (WebView) Constants.mViews.get(i).findViewById(R.id.hsmwebview);
    }

    /**
     * Invokes the first public method with this name and argument count, so the bridge can be
     * called without naming its type. Methods of the same name and arity are not told apart.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Sets what ConnectivityManager reports as the active network; null means none.
     */
    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The activity that the bridge's posted work has started. */
    private Intent nextActivity(Class<?> expected) {
        // Bridge calls post their work, so the looper is idled first. Each call pops exactly one
        // started activity.
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private void simulatedBackRequested() {
        // The simulated back is a service start whose action is the package name and whose param
        // is onSimulateBack.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName(), i.getAction());
        assertEquals("onSimulateBack", i.getStringExtra("param"));
    }

    @Test
    public void homeMenuGetsOnePagePerItemAndLoadsThePageChosen() throws Exception {
        // Emptied so that Home starts with no items and fills them only after the header-menu
        // command runs.
        Constants.mNames.clear();
        Constants.mUrls.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0, menuItems(home).getChildCount());
        app.startService(new Intent(app, NextTvIntentService.class).putExtra("param", "mobile-api/get-header-menu-items/"));
        Host.await(() -> menuItems(home).getChildCount() == 3);
        assertEquals("Videos", ((TextView) menuItems(home).getChildAt(1)).getText().toString());
        ViewPager pager = find(home.findViewById(R.id.hsm_container), ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Constants.mUrls.get(0), shadowOf(page(0)).getLastLoadedUrl());
        // Only the first page loads at start; the others load when chosen.
        assertNull(page(1).getUrl());

        // Choosing an item moves the pager to it and loads that page's URL.
        menuItems(home).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Constants.mUrls.get(1), shadowOf(page(1)).getLastLoadedUrl());
        // A page that has left its url goes back to it when chosen again.
        page(1).loadUrl(base + "page/elsewhere");
        // Choosing another item and then coming back reloads page 1's own URL.
        menuItems(home).getChildAt(0).performClick();
        menuItems(home).getChildAt(1).performClick();
        assertEquals(Constants.mUrls.get(1), shadowOf(page(1)).getLastLoadedUrl());
        // A page left offline reloads when chosen online.
        page(0).loadUrl("javascript:oops");
        // Makes the page report the menu URL as current, as a device would after a javascript:
        // load, so the reload is caused by the tag alone.
        shadowOf(page(0)).pushEntryToHistory(Constants.mUrls.get(0));
        // The NETWORK_ERROR tag marks a page showing the offline message. Choosing that page
        // reloads its URL and clears the tag.
        page(0).setTag("NETWORK_ERROR");
        menuItems(home).getChildAt(0).performClick();
        assertEquals(Constants.mUrls.get(0), shadowOf(page(0)).getLastLoadedUrl());
        assertNull(page(0).getTag());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPageInEachTab() throws Exception {
        // The refresh listener has no getter, so the test reads SwipeRefreshLayout's private
        // mListener field and calls onRefresh itself.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (Class<? extends Activity> tab : TABS) {
            WebView wv = webView(Robolectric.buildActivity(tab).setup().get());
            // In every tab the WebView's direct parent is the SwipeRefreshLayout.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
            // The refresh reloads the URL the page is on now, not the tab's start URL.
            shadowOf(wv).pushEntryToHistory(base + "page/followed");
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            assertEquals(tab.getName(), base + "page/followed", shadowOf(wv).getLastLoadedUrl());
            // Finishing the page ends the refresh spinner.
            shadowOf(wv).getWebViewClient().onPageFinished(wv, base + "page/followed");
            assertFalse(tab.getName(), swipe.isRefreshing());
        }
    }

    @Test
    public void eachTabLoadsItsPageBehindTheLoadingDialogUntilItFinishesOrTheDelay() throws Exception {
        // Home, index 0, is left out. Each other tab shows a ProgressDialog and disables its
        // WebView while the page loads.
        for (int t = 1; t < TABS.size(); t++) {
            WebView wv = webView(Robolectric.buildActivity(TABS.get(t)).setup().get());
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof ProgressDialog && loading.isShowing());
            assertFalse(wv.isEnabled());
            assertEquals(pages.get(t), shadowOf(wv).getLastLoadedUrl());
            shadowOf(wv).getWebViewClient().onPageFinished(wv, pages.get(t));
            assertFalse(loading.isShowing());
            assertTrue(wv.isEnabled());

            wv = webView(Robolectric.buildActivity(TABS.get(t)).setup().get());
            loading = ShadowDialog.getLatestDialog();
            // Without onPageFinished, the dialog is still up after 400 ms and gone after 800 ms,
            // so the timeout lies between the two and re-enables the WebView.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertTrue(loading.isShowing());
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertFalse(TABS.get(t).getName(), loading.isShowing());
            assertTrue(wv.isEnabled());
        }
    }

    @Test
    public void thePagesBridgeOpensTheShareVideoAndLiveScreensAndHandsPlayerReadyToThePlayer() throws Exception {
        // Building MainActivity creates the shared player view that playerReady loads into.
        Robolectric.buildActivity(MainActivity.class).setup();
        WebView player = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
        for (int t = 0; t < TABS.size(); t++) {
            WebView wv = webView(Robolectric.buildActivity(TABS.get(t)).setup().get());
            // Fetched untyped and driven through call, so one loop covers every tab's bridge.
            Object js = shadowOf(wv).getJavascriptInterface("NextTv");
            network(connected(ConnectivityManager.TYPE_WIFI));
            assertEquals(true, call(js, "isWifiConnected"));
            // Only Wi-Fi counts; a connected mobile network gives false.
            network(connected(ConnectivityManager.TYPE_MOBILE));
            assertEquals(false, call(js, "isWifiConnected"));

            call(js, "onSocialShare");
            assertEquals(pages.get(t), nextActivity(SocialShareActivity.class).getStringExtra("URL"));
            call(js, "onVideoClick", base + "page/video");
            assertEquals(base + "page/video", nextActivity(VideoPlayerActivity.class).getStringExtra("URL"));
            call(js, "onILiveStreamClick", base + "page/stream");
            assertEquals(base + "page/stream", nextActivity(ILiveStreamActivity.class).getStringExtra("URL"));
            if (t > 0) {
                call(js, "onBackClick");
                simulatedBackRequested();
            }

            // playerReady opens the video player with the tab's page, loads the same page into the
            // shared player and asks for a simulated back.
            call(js, "playerReady", "https://cdn.example", "1", "2", "0_entry", 640, 360, "ks");
            assertEquals(pages.get(t), nextActivity(VideoPlayerActivity.class).getStringExtra("URL"));
            assertEquals(pages.get(t), shadowOf(player).getLastLoadedUrl());
            simulatedBackRequested();
            // Resets the shared player, so the next tab's check sees that tab's own load.
            player.loadUrl("about:blank");
        }
    }

    @Test
    public void theVideoAndLiveStreamScreensShowTheirUrl() {
        // Creates the shared player view that each video screen takes over.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String url : new String[] {base + "page/video1", base + "page/video2"}) {
            Activity video = Robolectric.buildActivity(VideoPlayerActivity.class,
                    new Intent(app, VideoPlayerActivity.class).putExtra("URL", url)).setup().get();
            // The shared view moves to each new player screen.
            assertSame(Constants.mVPView, ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0));
            // Each new player screen loads its URL into the shared player's WebView.
            assertEquals(url, shadowOf((WebView) Constants.mVPView.findViewById(R.id.vpwebview)).getLastLoadedUrl());
        }
        Activity live = Robolectric.buildActivity(ILiveStreamActivity.class,
                new Intent(app, ILiveStreamActivity.class).putExtra("URL", base + "page/stream")).setup().get();
        // The live screen has its own WebView, with JavaScript turned on.
        WebView wv = webView(live);
        assertEquals(base + "page/stream", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void sharingShowsThePageAndOpensTheSystemChooserThenClosesWhenItReturns() {
        // Both share screens get the same extras and are checked the same way.
        for (Class<? extends Activity> screen : Arrays.asList(SocialShareActivity.class, WBShareActivity.class)) {
            Activity share = Robolectric.buildActivity(screen, new Intent(app, screen)
                    .putExtra("key_share_type", 1).putExtra("Title", "A page").putExtra("URL", base + "page/a")).setup().get();
            assertEquals(app.getString(R.string.weibosdk_share_to), ((TextView) share.findViewById(R.id.header_title)).getText().toString());
            View item = share.findViewById(R.id.share_webpage_view);
            assertEquals("A page", ((TextView) item.findViewById(R.id.share_item_share_desc)).getText().toString());
            assertEquals(base + "page/a", ((TextView) item.findViewById(R.id.share_item_share_url)).getText().toString());
            // The page entry starts checked. Tapping it unchecks it, and the share button is
            // hidden.
            CheckBox check = (CheckBox) item.findViewById(R.id.share_item_check);
            assertTrue(check.isChecked());
            item.performClick();
            assertFalse(check.isChecked());
            assertEquals(View.GONE, share.findViewById(R.id.share_to_btn).getVisibility());

            // On start, each screen also opens the system chooser for a result, wrapping an
            // ACTION_SEND whose text is the page URL.
            ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            assertEquals(Constants.ACTIVITY_CHOOSER, chooser.requestCode);
            Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(base + "page/a", send.getStringExtra(Intent.EXTRA_TEXT));
            assertFalse(share.isFinishing());
            // Any result for the chooser, even a cancel, finishes the screen.
            shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            assertTrue(screen.getName(), share.isFinishing());
        }
    }

    @Test
    public void offlineALoadErrorShowsTheOopsPageAndTheTabReloadsOnResumeOnceOnline() {
        for (int t = 0; t < TABS.size(); t++) {
            ActivityController<? extends Activity> tab = Robolectric.buildActivity(TABS.get(t)).setup();
            WebView wv = webView(tab.get());
            // While a network is active, a load error leaves the page untouched and untagged.
            shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "online", pages.get(t));
            assertNull(wv.getTag());
            // With no active network, the same error loads a javascript: URL that rewrites the
            // body with the OOPS message and tags the view NETWORK_ERROR.
            network(null);
            shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "offline", pages.get(t));
            assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:document.body.innerHTML="));
            assertTrue(shadowOf(wv).getLastLoadedUrl().contains("OOPS"));
            assertEquals("NETWORK_ERROR", wv.getTag());
            // On a device a javascript: url leaves the page's url as it was.
            shadowOf(wv).pushEntryToHistory(pages.get(t));
            // Back online, a pause and resume reloads the tab's page and clears the tag.
            network(connected(ConnectivityManager.TYPE_WIFI));
            tab.pause().resume();
            assertEquals(TABS.get(t).getName(), pages.get(t), shadowOf(wv).getLastLoadedUrl());
            assertNull(wv.getTag());
        }
    }

    /** Records whether the page was told that its full-screen view is hidden. */
    static class Callback implements WebChromeClient.CustomViewCallback {
        /**
         * Set once the WebView reports the custom view hidden.
         */
        boolean hidden;

        @Override
        public void onCustomViewHidden() {
            hidden = true;
        }
    }

    @Test
    public void fullScreenVideoTakesTheTabUntilBack() {
        for (Class<? extends Activity> t : TABS) {
            Activity tab = Robolectric.buildActivity(t).setup().get();
            WebView wv = webView(tab);
            View video = new View(tab);
            Callback shown = new Callback();
            Callback second = new Callback();
            // A second custom view while one is showing is refused. Its callback is told hidden at
            // once, and the first view stays.
            shadowOf(wv).getWebChromeClient().onShowCustomView(video, shown);
            shadowOf(wv).getWebChromeClient().onShowCustomView(new View(tab), second);
            // The video's container shows, the WebView hides and the screen turns to sensor
            // landscape.
            assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
            assertEquals(View.GONE, wv.getVisibility());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tab.getRequestedOrientation());
            assertTrue(second.hidden);
            assertFalse(shown.hidden);

            // Back leaves full screen before anything else. The video is removed, the first
            // callback is told hidden, orientation goes to sensor portrait and the tab stays open.
            tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertNull(video.getParent());
            assertEquals(View.VISIBLE, wv.getVisibility());
            assertTrue(shown.hidden);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, tab.getRequestedOrientation());
            assertFalse(tab.isFinishing());
        }
    }

    /** Records what the user chose. */
    static class Ssl extends SslErrorHandler {
        String chosen;

        @Override
        public void proceed() {
            chosen = "proceed";
        }

        @Override
        public void cancel() {
            chosen = "cancel";
        }
    }

    @Test
    public void anSslErrorIsShownAndThePageIsNotLoaded() {
        // Errors and messages pair by index. SSL_DATE_INVALID maps to the general ssl_error text.
        int[] errors = {SslError.SSL_NOTYETVALID, SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED, SslError.SSL_DATE_INVALID};
        int[] messages = {R.string.ssl_notyetvalid, R.string.ssl_expired, R.string.ssl_idmismatch, R.string.ssl_untrusted, R.string.ssl_error};
        SslCertificate cert = new SslCertificate("site", "issuer", new Date(), new Date());
        // Home is left out; the other four tabs are checked for every error.
        for (Class<? extends Activity> t : TABS.subList(1, TABS.size())) {
            WebView wv = webView(Robolectric.buildActivity(t).setup().get());
            for (int e = 0; e < errors.length; e++) {
                Ssl handler = new Ssl();
                shadowOf(wv).getWebViewClient().onReceivedSslError(wv, handler, new SslError(errors[e], cert, base));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(app.getString(R.string.ssl_title), shadowOf(dialog).getTitle().toString());
                // The message is the error's text followed by the shared warning.
                assertEquals(t.getName(), app.getString(messages[e]) + app.getString(R.string.ssl_warning), shadowOf(dialog).getMessage().toString());
                // Alternates buttons: e of 0, 2 and 4 press positive, and 1 and 3 press negative.
                // Both end in cancel, so the page never loads.
                dialog.getButton(e % 2 == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals("cancel", handler.chosen);
            }
        }
    }

    @Test
    public void backGoesBackInTheHistoryThenAsksAgainThenEndsTheApp() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        for (Class<? extends Activity> t : TABS) {
            Activity tab = Robolectric.buildActivity(t).setup().get();
            WebView wv = webView(tab);
            shadowOf(wv).setCanGoBack(true);
            assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(1, shadowOf(wv).getGoBackInvocations());

            shadowOf(wv).setCanGoBack(false);
            // Counts toasts first, so the check sees exactly one new one.
            int toasts = ShadowToast.shownToastCount();
            tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(tab.isFinishing() || TestNextTvApplication.exited);

            // The second back finishes the tab, records the exit through the test application and
            // stops NextTvService.
            tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(tab.isFinishing() && TestNextTvApplication.exited);
            assertEquals(NextTvService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // Reset for the next tab, since the flag is static.
            TestNextTvApplication.exited = false;
        }
    }
}
