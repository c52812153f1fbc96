/*
 * Drives the Search tab's activity under Robolectric. Each test builds a fresh SearchActivity
 * against a local base URL, then works its SearchView, history list and WebView. It checks what
 * lands in the tb_search table of search.db, which URL the page loads and which views show. The
 * stored helper reads that database directly, so persistence is checked apart from the list. The
 * bridge test swaps the global player view in Constants, and tearDown restores the one captured
 * when the test instance was made.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Search tab: searching the site and the search history kept in search.db. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The activity and three of its views, looked up again in setUp for every test, since JUnit
     * makes a new instance per test.
     */
    private SearchActivity search;
    private SearchView searchView;
    private WebView page;
    private ListView history;

    /**
     * Read when JUnit creates the test instance, before any test body runs, so it holds the global
     * player view as it was before the bridge test replaced it.
     */
    private final View sharedPlayerView = Constants.mVPView;

    @Before
    public void setUp() {
        // Set before the activity is built so every search URL starts with this base. The submit
        // test later nulls it to reach the activity's fallback base.
        Constants.SERVER_URL = "http://127.0.0.1:1/";
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the lookups below.
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        searchView = search.findViewById(R.id.search_view);
        page = search.findViewById(R.id.searchwebview);
        history = search.findViewById(R.id.search_list);
    }

    @After
    public void tearDown() {
        Constants.mVPView = sharedPlayerView;
    }

    /**
     * Counts rows whose tb_name equals the query exactly. The query is bound as a parameter, so
     * characters such as & and # reach SQLite unchanged. Gives 0 for a query never stored or after
     * the table is cleared.
     */
    private int stored(String query) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(search.getFilesDir() + "/search.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select * from tb_search where tb_name=?", new String[] {query})) {
            return c.getCount();
        } finally {
            // The cursor is closed first by try-with-resources, then the database here, even when
            // the count throws.
            db.close();
        }
    }

    @Test
    public void submittingAQueryStoresItOnceAndLoadsTheSearchPage() {
        // Shows the soft keyboard first, so the later check proves that submitting hides it.
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The true flag submits the query, as the search key would, rather than only typing it.
        searchView.setQuery("drama", true);
        // Runs the work the submit posted to the main looper before anything is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, stored("drama"));
        assertEquals("http://127.0.0.1:1/?s=drama", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.rl_search).getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The submit opens a loading dialog, and it stays up until the WebViewClient reports the
        // page finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1:1/?s=drama");
        assertFalse(loading.isShowing());

        // With no server URL the activity builds the search URL on a fixed base of its own.
        // Resubmitting the same query still leaves one row, so a repeated query is not stored
        // twice.
        Constants.SERVER_URL = null;
        searchView.setQuery("drama", true);
        assertEquals(1, stored("drama"));
        assertEquals("https://beta.video.example/?s=drama", shadowOf(page).getLastLoadedUrl());

        // The site gets the whole query, whatever characters it holds.
        searchView.setQuery("tom & jerry #2", true);
        assertEquals(1, stored("tom & jerry #2"));
        // The row keeps the raw text, while the URL percent-encodes it: each space becomes %20, &
        // becomes %26 and # becomes %23, so no character ends the s parameter early.
        assertEquals("https://beta.video.example/?s=tom%20%26%20jerry%20%232", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void typingShowsTheHistoryWhoseEntriesSearchAgainAndClearEmptiesIt() {
        // The placeholder shows while the history table is empty.
        View empty = search.findViewById(R.id.search_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        searchView.setQuery("news", true);
        searchView.setQuery("sport", true);

        // Typing without submitting swaps the page for the history list. The adapter holds both
        // stored queries although only news contains n, so the typed text does not narrow the list
        // here.
        searchView.setQuery("n", false);
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, history.getAdapter().getCount());

        // Position 1 holds sport, the second query submitted; its row view is built just as the
        // list would build it.
        View second = history.getAdapter().getView(1, null, history);
        assertEquals("sport", ((TextView) second.findViewById(R.id.tv_search_suggestion)).getText().toString());
        // Tapping an entry searches it again. The page loads it, it stays a single row in
        // search.db, and the list still has two entries.
        history.performItemClick(second, 1, history.getAdapter().getItemId(1));
        assertEquals("http://127.0.0.1:1/?s=sport", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(1, stored("sport"));
        assertEquals(2, history.getAdapter().getCount());

        // Clear empties both the table and the adapter, and the placeholder returns.
        search.findViewById(R.id.search_clear).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(0, stored("news") + stored("sport"));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void thePageBridgeOpensTheScreensAndSendsTheSimulatedBack() {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the services started during setup, so getNextStartedService below sees only those
        // the bridge starts.
        shadowOf(app).clearStartedServices();
        // The shared video player view, which the app makes before a page can call playerReady.
        Constants.mVPView = LayoutInflater.from(app).inflate(R.layout.video_player, null);
        searchView.setQuery("drama", true);
        String url = "http://127.0.0.1:1/?s=drama";
        // The object the activity registered with the WebView under the name NextTv, which page
        // scripts call.
        SearchActivity.JavaScriptNextTv bridge = (SearchActivity.JavaScriptNextTv) shadowOf(page).getJavascriptInterface("NextTv");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isWifiConnected follows the active network: a connected Wi-Fi network gives true, and no
        // active network gives false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.isWifiConnected());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(bridge.isWifiConnected());

        // Bridge calls post their work to the main looper, so it is idled before the started
        // activity is read.
        bridge.onSocialShare();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(search).getNextStartedActivity();
        assertEquals(SocialShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets the URL of the page currently loaded, here the drama search.
        assertEquals(url, share.getStringExtra("URL"));
        assertTrue(share.hasExtra("Title"));

        bridge.onVideoClick("http://v/1");
        ShadowLooper.idleMainLooper();
        Intent video = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://v/1", video.getStringExtra("URL"));
        bridge.onILiveStreamClick("http://l/1");
        ShadowLooper.idleMainLooper();
        Intent live = shadowOf(search).getNextStartedActivity();
        assertEquals(ILiveStreamActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("http://l/1", live.getStringExtra("URL"));

        // The back request goes out as a started service whose param is onSimulateBack.
        bridge.onBackClick();
        assertEquals("onSimulateBack", shadowOf(app).getNextStartedService().getStringExtra("param"));

        // playerReady loads the current page into the shared player's WebView, asks for a
        // simulated back and opens the video player with the page URL. None of its other arguments
        // show up in what is checked here.
        bridge.playerReady("http://k", "1", "2", "0_e", 640, 360, "ks");
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf((WebView) Constants.mVPView.findViewById(R.id.vpwebview)).getLastLoadedUrl());
        assertEquals("onSimulateBack", shadowOf(app).getNextStartedService().getStringExtra("param"));
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(url, player.getStringExtra("URL"));
    }

    @Test
    public void backGoesBackInThePageThenAsksAgainAndExits() {
        // While the WebView has history, back steps it back and the activity stays open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(page).setCanGoBack(true);
        assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(search.isFinishing());

        shadowOf(page).setCanGoBack(false);
        // The flag is static and outlives earlier tests, so it is reset before the exit is
        // checked.
        TestNextTvApplication.exited = false;
        // With no page history, the first back only shows the toast. The second finishes the
        // activity, and the exit flag proves the test application's onTerminate ran.
        assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(search.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(search.isFinishing());
        assertTrue(TestNextTvApplication.exited);
    }
}
