/*
 * Starts the real application and launcher under Robolectric and checks the first screen. start
 * clears the server URL and menu lists in Constants and builds MainActivity. It then waits until
 * the start-up commands have set the server URL to Host.server()'s base and filled the menu names
 * and news page. The first test checks the eight tab tags, the Home selection and the login
 * button, then builds HomeActivity from the Home tab's intent and reads its menu row. The second
 * stores a profile id first, so Me shows instead of Login.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app comes up in its host: the application with its start-up commands against the server
 * stand-in, then the launcher activity with its tab bar and Home with the menu. The README's start
 * command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity start() throws Exception {
        // Confirms the runner built the app's own Application type rather than a plain one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof NextTvApplication);
        String base = Host.server().base();
        // Cleared so that the wait below can only end once fresh values have arrived from the
        // server.
        Constants.SERVER_URL = null;
        Constants.mNames.clear();
        Constants.mUrls.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.await keeps checking until all three hold. The server URL must equal the base
        // exactly, not merely be set.
        Host.await(() -> base.equals(Constants.SERVER_URL) && Constants.mNames.size() > 0 && Constants.NEW_PAGE != null);
        System.out.println("Started against " + base + ": menu " + Constants.mNames + ", news page " + Constants.NEW_PAGE);
        return main;
    }

    @Test
    public void startsOnHomeWithEightTabsAndTheLoginButtonWhenLoggedOut() throws Exception {
        MainActivity main = start();
        TabHost tabs = main.getTabHost();
        for (String tag : new String[] {"iHome", "iNews", "iMe", "iLogin", "iTrending", "iSearch", "iInteract", "iLive"}) {
            assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        }
        assertEquals("iHome", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_me).getVisibility());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_home)).isChecked());

        // Home, started with its tab's intent as the TabHost would, shows the menu that has come.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(shadowOf(tabs).getSpecByTag("iHome")).getContentAsIntent()).setup().get();
        // The menu's item views sit inside the first child of the first child of the container,
        // and each is a TextView.
        ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.hsm_container)).getChildAt(0)).getChildAt(0);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            shown.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Videos", "Live"), shown);
        // One page view per menu item, and the first page has already loaded its URL.
        assertEquals(3, Constants.mViews.size());
        WebView first = (WebView) Constants.mViews.get(0).findViewById(R.id.hsmwebview);
        assertEquals(Constants.mUrls.get(0), shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void showsTheMeButtonWhenAProfileIsStored() throws Exception {
        // Storing a profile id before start is what makes the launcher show Me and hide Login.
        SharedPrefHelper.set(RuntimeEnvironment.getApplication(), "profile_openid", "u1");
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_me).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_login).getVisibility());
    }
}
