package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app comes up in its host: the application, then the launcher activity with its tab bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NextTvApplication);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsOnHomeWithEightTabsAndTheLoginButtonWhenLoggedOut() {
        MainActivity main = start();
        TabHost tabs = main.getTabHost();
        for (String tag : new String[] {"iHome", "iNews", "iMe", "iLogin", "iTrending", "iSearch", "iInteract", "iLive"}) {
            assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        }
        assertEquals("iHome", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_me).getVisibility());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_home)).isChecked());
    }

    @Test
    public void showsTheMeButtonWhenAProfileIsStored() {
        SharedPrefHelper.set(RuntimeEnvironment.getApplication(), "profile_openid", "u1");
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_me).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.radio_login).getVisibility());
    }
}
