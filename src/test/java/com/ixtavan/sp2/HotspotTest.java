/*
 * Each test builds a bare activity whose content is an empty RelativeLayout that takes the
 * player's place, loads the ads and then feeds in playhead seconds, player states, clicks and key
 * or configuration events. Results are read back from four places: the children the library adds
 * to that layout, the pause and play requests recorded in calls, the activities it starts, and the
 * rows in its own SQLite file.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartario.hotspot.Hotspot;
import com.gartario.hotspot.PlayerState;
import com.gartario.hotspot.ShareActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The hotspot library driven as a player screen drives it, in landscape, against the server
 * stand-in's ads for entry "demo": 101 (type 1, 2-7 s), 102 (type 2, 8-14 s) and 103 (type 3, 15-20 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class HotspotTest {
    private Activity activity;
    private RelativeLayout player;
    private Hotspot hotspot;
    /**
     * Records, in order, each pause and play request the library makes through the listener set in
     * setUp.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new RelativeLayout(activity);
        activity.setContentView(player);
        // mJsonData is static, and load waits for it to become non-null, so it is cleared here;
        // otherwise a previous test's ads would end the wait at once.
        Hotspot.mJsonData = null;
        hotspot = Hotspot.getInstance(activity);
        hotspot.setDoPlayerStateListener(new Hotspot.DoPlayerStateListener() {
            public void DoPause() { calls.add("pause"); }
            public void DoPlay() { calls.add("play"); }
        });
    }

    @After
    public void tearDown() {
        hotspot.destroy();
    }

    private void load(String query) throws Exception {
        // Host.await keeps running started services and the main looper until the ads arrive, and
        // fails the test after 10 seconds.
        hotspot.init(Host.server().base() + query, "demo", player);
        Host.await(() -> Hotspot.mJsonData != null);
    }

    /** The views the library has laid over the player with this id. */
    private List<View> shown(int id) {
        List<View> views = new ArrayList<View>();
        // Only direct children of the player are checked, and several children can share one id,
        // as the two views of ad 102's box do.
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i).getId() == id) views.add(player.getChildAt(i));
        }
        return views;
    }

    private String opened() {
        // Each call takes the next started activity off the queue, so every click that opens
        // something needs one call, in order. An explicit intent is shown as its class plus Title
        // and URL extras, and an implicit one as its action plus data.
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() + " " + i.getStringExtra("Title") + " " + i.getStringExtra("URL")
                : i.getAction() + " " + i.getDataString();
    }

    private int favourites() {
        // Opens the library's database file in the activity's files directory read-only and counts
        // the rows for entry demo and ad 102.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getFilesDir() + "/hotspot.db", null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "tb_hotspot", "entryid=? and adid=?", new String[] {"demo", "102"});
        } finally {
            db.close();
        }
    }

    @Test
    public void initLoadsTheEntrysAdsFromTheGivenUrl() throws Exception {
        load("query.php?id=demo");
        assertEquals(3, Hotspot.mJsonData.size());
        String base = Host.server().base();
        // The map is copied into a TreeMap so keys print sorted and the comparison does not depend
        // on the map's order. frame=8000 and duration=6000 give ad 102's window: from 8000 ms to
        // 8000 + 6000 = 14000 ms.
        assertEquals("{ad_type=2, content=A banner with a hotspot box, db_id=2, duration=6000, frame=8000, height=25, id=102, image_url=" + base
                + "images/ad.png, left=30, title=Banner ad, top=20, url=" + base + "page/videos, width=25}",
                new java.util.TreeMap<String, String>(Hotspot.mJsonData.get(1)).toString());
    }

    @Test
    public void anEmptyEntryLoadsNothingAndAFailedLoadLeavesNoAds() throws Exception {
        // An init with an empty entry id comes first; the load after it must end with no ads, so
        // nothing from that first init may arrive.
        hotspot.init(Host.server().base() + "query.php?id=demo", "", player);
        load("query.php?id=none");
        Thread.sleep(500); // time for an answer to a request that the empty entry must not send
        ShadowLooper.idleMainLooper();
        assertEquals(0, Hotspot.mJsonData.size());
        Hotspot.mJsonData = null;
        // A URL the server does not serve still ends the wait, with an empty list rather than null
        // data.
        load("missing");
        assertEquals(0, Hotspot.mJsonData.size());
    }

    @Test
    public void thePlayheadShowsEachAdInItsWindowAndAClickPausesAndOpensIt() throws Exception {
        load("query.php?id=demo");
        int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
        // At second 3 only ad 101 is in its window; it sits at the top edge, its left at the
        // screen width minus 468.
        hotspot.onPlayerPlayheadUpdate(3);
        assertEquals(1, player.getChildCount());
        View corner = shown(101).get(0);
        assertEquals(width - 468, corner.getX(), 0);
        assertEquals(0, corner.getY(), 0);

        hotspot.onPlayerPlayheadUpdate(10);
        assertTrue(shown(101).isEmpty());
        // At second 10 ad 101 is gone and ad 102 shows one view with id 102 + 10000 = 10102 and
        // two views with id 102.
        assertEquals(1, shown(102 + 10000).size());
        List<View> box = shown(102);
        assertEquals(2, box.size());
        // The box's position and width are percentages of the screen: left=30 on an 800-pixel-wide
        // screen gives x = 800 * 30 / 100 = 240.
        assertEquals(width * 30 / 100, box.get(0).getX(), 0);
        assertEquals(height * 20 / 100, box.get(0).getY(), 0);
        assertEquals(width * 25 / 100, box.get(0).getLayoutParams().width);

        hotspot.onPlayerPlayheadUpdate(16);
        assertEquals(1, player.getChildCount());
        View side = shown(103).get(0);
        // Ad 103 sits at the right edge, its left at width minus 240 and its top at (height - 400)
        // / 2.
        assertEquals(width - 240, side.getX(), 0);
        assertEquals((height - 400) / 2, side.getY(), 0);

        // Clicking an ad asks the player to pause once and opens the ad's URL with a view intent.
        side.performClick();
        assertEquals("[pause]", calls.toString());
        assertEquals(Intent.ACTION_VIEW + " " + Host.server().base() + "page/live", opened());
        hotspot.onPlayerPlayheadUpdate(3);
        shown(101).get(0).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + Host.server().base() + "page/home", opened());
        // Second 30 is past every window, so every ad view is removed.
        hotspot.onPlayerPlayheadUpdate(30);
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void theBannerOpensTheOverlayWithImageShareCartAndFavourite() throws Exception {
        load("query.php?id=demo");
        String url = Host.server().base() + "page/videos";
        hotspot.onPlayerPlayheadUpdate(10);
        // The click goes to banner_view inside the banner; it pauses and opens the overlay with
        // the image, cart, share, favourite and close views.
        shown(102 + 10000).get(0).findViewById(R.id.banner_view).performClick();
        assertEquals("[pause]", calls.toString());
        player.findViewById(R.id.adimage).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + url, opened());
        player.findViewById(R.id.cartimage).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + url, opened());
        player.findViewById(R.id.shareimage).performClick();
        assertEquals(ShareActivity.class.getName() + " Banner ad " + url, opened());
        // Each favourite click toggles ad 102's row: the first adds it, the second removes it.
        player.findViewById(R.id.favoriteimage).performClick();
        assertEquals(1, favourites());
        player.findViewById(R.id.favoriteimage).performClick();
        assertEquals(0, favourites());
        // Closing the overlay removes it and asks the player to play again.
        player.findViewById(R.id.adclose).performClick();
        assertNull(player.findViewById(R.id.adimage));
        assertEquals("[pause, play]", calls.toString());

        shown(102).get(0).performClick();
        assertNotNull(player.findViewById(R.id.adimage));
    }

    @Test
    public void pausingListsTheFavouritesThenTheOtherAds() throws Exception {
        load("query.php?id=demo");
        hotspot.onPlayerPlayheadUpdate(10);
        shown(102 + 10000).get(0).findViewById(R.id.banner_fav).performClick();
        assertEquals(1, favourites());
        hotspot.onPlayerPlayheadUpdate(16);
        hotspot.onPlayerStateChanged(PlayerState.PAUSED);
        ListView list = (ListView) player.findViewById(R.id.favlist);
        shadowOf(list).populateItems();
        // The first item shows the number 3, and the next three are the ads with the favourite
        // first, so Banner ad leads and only its row shows favfav_list.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_number)).getText());
        String[] titles = {"Banner ad", "Corner ad", "Side ad"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i + 1).findViewById(R.id.favtitle_list)).getText());
        }
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.favfav_list).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.favfav_list).getVisibility());

        // Buttons on a row act on that row's ad: share on the Side ad row opens ShareActivity, and
        // buy on the Corner ad row opens its URL.
        list.getChildAt(3).findViewById(R.id.itemshare).performClick();
        assertEquals(ShareActivity.class.getName() + " Side ad " + Host.server().base() + "page/live", opened());
        list.getChildAt(2).findViewById(R.id.itembuy).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + Host.server().base() + "page/home", opened());

        // A click on the first item toggles the list between two items and five.
        shadowOf(list).performItemClick(0);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(5, list.getAdapter().getCount());

        // switchimg_list turns the shown ads off and on: while they are off, even second 16 lays
        // down no ad 103.
        player.findViewById(R.id.switchimg_list).performClick();
        assertTrue(shown(103).isEmpty());
        hotspot.onPlayerPlayheadUpdate(16);
        assertTrue(shown(103).isEmpty());
        player.findViewById(R.id.switchimg_list).performClick();
        hotspot.onPlayerPlayheadUpdate(16);
        assertEquals(1, shown(103).size());

        // Clicking the third item, the Corner ad's row, closes the list and opens that ad's
        // overlay; by then only one pause has been requested.
        shadowOf(list).performItemClick(2);
        assertNull(player.findViewById(R.id.favlist));
        assertEquals("[pause]", calls.toString());
        player.findViewById(R.id.shareimage).performClick();
        assertEquals(ShareActivity.class.getName() + " Corner ad " + Host.server().base() + "page/home", opened());
        player.findViewById(R.id.adclose).performClick();

        // favclose_list closes the list. Playing again also removes it and brings back ad 103,
        // while ENDED shows the list and removes the ad.
        hotspot.onPlayerStateChanged(PlayerState.PAUSED);
        player.findViewById(R.id.favclose_list).performClick();
        assertNull(player.findViewById(R.id.favlist));
        hotspot.onPlayerStateChanged(PlayerState.PAUSED);
        hotspot.onPlayerStateChanged(PlayerState.PLAYING);
        assertNull(player.findViewById(R.id.favlist));
        assertEquals(1, shown(103).size());
        hotspot.onPlayerStateChanged(PlayerState.ENDED);
        assertNotNull(player.findViewById(R.id.favlist));
        assertTrue(shown(103).isEmpty());
    }

    @Test
    public void portraitAndBackRemoveTheBannerAdsAndList() throws Exception {
        load("query.php?id=demo");
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Each way of leaving starts from the same state: the list is shown, then second 10's
        // banner and box are laid over the player, four children in all. The leaving call must
        // remove every one.
        for (Runnable leave : new Runnable[] {() -> hotspot.onConfigurationChanged(portrait),
                () -> assertTrue(hotspot.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))}) {
            hotspot.onPlayerPlayheadUpdate(16);
            hotspot.onPlayerStateChanged(PlayerState.PAUSED);
            hotspot.onPlayerPlayheadUpdate(10);
            assertEquals(4, player.getChildCount());
            leave.run();
            assertEquals(0, player.getChildCount());
        }
    }

    @Test
    @Config(qualifiers = "port")
    public void inPortraitNothingIsLaidOverThePlayer() throws Exception {
        // With the portrait qualifier, the same playhead and pause lay nothing on the player.
        load("query.php?id=demo");
        hotspot.onPlayerPlayheadUpdate(10);
        hotspot.onPlayerStateChanged(PlayerState.PAUSED);
        assertEquals(0, player.getChildCount());
    }
}
