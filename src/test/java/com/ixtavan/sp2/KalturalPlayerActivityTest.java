/*
 * Opens KalturalPlayerActivity with the extras a page passes to it and checks the player view that
 * PlayerFragment puts into fragment_container. The checks cover its entry and server, a position
 * that starts at the given time and grows with the clock, a pause that freezes it, and the result
 * that back returns. The last test checks what SearchActivity and HomeActivity send to their
 * page's WebView when that result comes back, using a WebView shadow that records every loaded
 * URL.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.kaltura.playersdk.PlayerViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The Kaltura player screen: PlayerFragment plays the entry it is given and hands back the position. */
@RunWith(RobolectricTestRunner.class)
public class KalturalPlayerActivityTest {

    /**
     * Stops the lifecycle at resume and returns the controller, so tests can pause, resume and
     * destroy the screen themselves; currentPlaybackTime is a float extra.
     */
    private ActivityController<KalturalPlayerActivity> open(float from) {
        Intent intent = new Intent()
                .putExtra("serverURL", "http://kaltura.example")
                .putExtra("uiConfId", "11")
                .putExtra("partnerId", "22")
                .putExtra("entryId", "0_entry")
                .putExtra("currentPlaybackTime", from);
        return Robolectric.buildActivity(KalturalPlayerActivity.class, intent).create().start().resume();
    }

    /**
     * The container must hold exactly one child, the player view, or the test fails here.
     */
    private static PlayerViewController player(Activity screen) {
        ViewGroup container = screen.findViewById(R.id.fragment_container);
        assertEquals(1, container.getChildCount());
        return (PlayerViewController) container.getChildAt(0);
    }

    /** The position a moment later, in real time (the player stand-in keeps time by the clock). */
    private static float later(PlayerViewController player) throws InterruptedException {
        Thread.sleep(30);
        return player.getCurrentPlaybackTime();
    }

    @Test
    public void opensThePlayerOnTheEntryFromTheGivenTime() throws Exception {
        KalturalPlayerActivity screen = open(12f).get();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayerFragment);
        PlayerViewController player = player(screen);
        // The entry and server URL are private fields of the player, read by reflection.
        assertEquals("0_entry", ReflectionHelpers.getField(player, "mEntryId"));
        assertEquals("http://kaltura.example", ReflectionHelpers.getField(player, "mServerURL"));
        float now = player.getCurrentPlaybackTime();
        // The upper bound leaves up to 60 seconds of real time after the start at 12.
        assertTrue(now >= 12f && now < 72f);
        assertTrue(later(player) > now);
        // It slides up into place.
        assertTrue(player.getTranslationY() > 0);
        // One second of main-looper time is enough for the slide to end at a translation of zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, player.getTranslationY(), 0f);
    }

    @Test
    public void leavingPausesAndKeepsThePositionAndComingBackResumes() throws Exception {
        ActivityController<KalturalPlayerActivity> controller = open(5f);
        PlayerViewController first = player(controller.get());
        controller.pause();
        float kept = first.getCurrentPlaybackTime();
        // While paused the position holds: a reading 30 ms later is the same.
        assertEquals(kept, later(first), 0f);

        controller.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Looked up again after resume instead of reusing first; whatever view the container then
        // holds must go on from the kept position and advance.
        PlayerViewController second = player(controller.get());
        float now = second.getCurrentPlaybackTime();
        assertTrue(now >= kept && now < kept + 60f);
        assertTrue(later(second) > now);
    }

    @Test
    public void backReturnsThePlayersPosition() throws Exception {
        ActivityController<KalturalPlayerActivity> controller = open(30f);
        KalturalPlayerActivity screen = controller.get();
        PlayerFragment fragment = (PlayerFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        PlayerViewController player = player(screen);
        // The 30 ms wait moves the position past the start of 30, so the returned value must be
        // above it.
        Thread.sleep(30);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        float returned = shadowOf(screen).getResultIntent().getFloatExtra("currentPlaybackTime", -1);
        assertTrue(returned > 30f);
        // Reading the player after back gives exactly the returned time, so the position no longer
        // moves once back has been pressed.
        assertEquals(player.getCurrentPlaybackTime(), returned, 0f);

        // Closed, the screen lets its player go: the fragment is back to its start position.
        controller.pause().stop().destroy();
        assertEquals(30f, fragment.getCurrentPostion(), 0f);
    }

    /** Keeps every URL a WebView is given, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        /**
         * One list per WebView shadow, so each page's URLs are kept apart.
         */
        final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so ShadowWebView's own last-URL tracking still works.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * These Constants lists are static and the last test fills them, so they are emptied after
     * each test rather than carried into the next.
     */
    @After
    public void tearDown() {
        Constants.mNames.clear();
        Constants.mUrls.clear();
        Constants.mViews.clear();
    }

    /** What the page's WebView is sent when the result is delivered. */
    private static List<String> sent(WebView view, Runnable deliver) {
        // Only tests configured with ShadowScriptWebView can call this, because with the plain
        // ShadowWebView the cast fails. Clearing first leaves only the URLs this delivery loads.
        List<String> loaded = ((ShadowScriptWebView) Shadow.extract(view)).loaded;
        loaded.clear();
        deliver.run();
        return loaded;
    }

    @Test
    @Config(shadows = ShadowScriptWebView.class)
    public void thePageThatAskedPlaysAndSeeksItsPlayerToTheReturnedTime() throws Exception {
        KalturalPlayerActivity screen = open(42f).get();
        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        // The expected seek carries the returned time as Java prints a float, so a result of 0f
        // gives the 0.0 in seekTo0.
        String seek = "javascript:(function(){kdp.sendNotification('doSeek'," + result.getFloatExtra("currentPlaybackTime", 0) + ");})()";
        String play = "javascript:(function(){kdp.sendNotification('doPlay',null);})()";
        String seekTo0 = "javascript:(function(){kdp.sendNotification('doSeek',0.0);})()";
        Intent atStart = new Intent().putExtra("currentPlaybackTime", 0f);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        WebView searchPage = search.findViewById(R.id.searchwebview);
        // A non-zero time makes the page play and then seek; a time of 0 only seeks, with no play.
        assertEquals(Arrays.asList(play, seek), sent(searchPage, () -> search.onActivityResult(Constants.ACTIVITY_KALTURA, Activity.RESULT_OK, result)));
        assertEquals(Arrays.asList(seekTo0), sent(searchPage, () -> search.onActivityResult(Constants.ACTIVITY_KALTURA, Activity.RESULT_OK, atStart)));

        // Home's first menu page.
        Constants.mNames.clear();
        // Home is given a single known page, whose WebView must receive the scripts.
        Constants.mUrls.clear();
        Constants.mViews.clear();
        Constants.mNames.add("Home");
        Constants.mUrls.add("http://127.0.0.1:1/page/home");
        Constants.mViews.add(LayoutInflater.from(screen).inflate(R.layout.hsm_page, null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView homePage = Constants.mViews.get(0).findViewById(R.id.hsmwebview);
        assertEquals(Arrays.asList(play, seek), sent(homePage, () -> home.onActivityResult(Constants.ACTIVITY_KALTURA, Activity.RESULT_OK, result)));
        assertEquals(Arrays.asList(seekTo0), sent(homePage, () -> home.onActivityResult(Constants.ACTIVITY_KALTURA, Activity.RESULT_OK, atStart)));
    }
}
