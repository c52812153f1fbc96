/*
 * Checks SearchPopupWindow shown over a plain Activity. Submitting a query closes the popup, marks
 * a search as done and hands the text over through getSearchString. A later popup lists that query
 * from the shared history, and tapping it hands it over again without adding a row. releaseSource
 * follows each popup, and the last check shows it closes the list's cursor.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search popup over an owner screen: the same history as the Search tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchPopupWindowTest {

    /**
     * Shows a new popup at the top of the owner's window and fails at once if it is not showing.
     */
    private SearchPopupWindow open(Activity owner) {
        SearchPopupWindow popup = new SearchPopupWindow(owner, null);
        popup.showAtLocation(owner.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void submittingStoresTheQueryAndHandsItToTheOwner() {
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        SearchPopupWindow popup = open(owner);
        ((SearchView) popup.getContentView().findViewById(R.id.search_view)).setQuery("concert", true);
        assertFalse(popup.isShowing());
        assertTrue(popup.isDoSearch());
        assertEquals("concert", popup.getSearchString());
        popup.releaseSource();

        // A later popup lists it; tapping it hands it over again without storing it twice.
        SearchPopupWindow again = open(owner);
        // A new popup starts with no search done, whatever an earlier popup did.
        assertFalse(again.isDoSearch());
        ListView history = again.getContentView().findViewById(R.id.search_list);
        assertEquals(1, history.getAdapter().getCount());
        View entry = history.getAdapter().getView(0, null, history);
        // Tapping the stored entry closes the popup and sets the search string, yet the count
        // stays 1.
        history.performItemClick(entry, 0, 0);
        assertFalse(again.isShowing());
        assertEquals("concert", again.getSearchString());
        assertEquals(1, history.getAdapter().getCount());
        again.releaseSource();
        assertTrue(((CursorAdapter) history.getAdapter()).getCursor().isClosed());
    }
}
