/*
 * Drives the search flows reached from the map screen: search by location with paged results,
 * previously viewed entries and the last result, search by map reference, and location detail from
 * a long press. Tests open a search kind with openSearch and move between screens with opened and
 * returnTo. They then check MapManager's level and centre with assertCentredAt. Failure paths call
 * servicesDown and expect a shared error alert. The search buttons are expected to be disabled
 * while a request runs, and most waits end when a button becomes enabled again or a screen starts
 * or finishes.
 */
package com.dorvotix.ausmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.activity.SearchByLocationActivity;
import com.dorvotix.ausmap.activity.SearchByMapReferenceActivity;
import com.dorvotix.ausmap.activity.SearchResultActivity;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.util.PointUtilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppDriver {

    /** Taps the search button and picks the kind of search from its menu. */
    static void openSearch(SDMapActivity map, String kind) {
        int height = map.getWindow().getDecorView().getHeight();
        // A single down event at x 310 near the bottom edge is enough to bring up the menu of
        // search kinds that chooseContext picks from.
        touch(map, android.view.MotionEvent.ACTION_DOWN, 310, height - 10, 0);
        idle();
        chooseContext(map, kind);
    }

    /** Searches for the term from the search screen and opens the result list. */
    static SearchResultActivity search(SearchByLocationActivity search, String term) {
        ((EditText) search.findViewById(R.id.searchFtsEditText)).setText(term);
        search.findViewById(R.id.searchFtsButton).performClick();
        // Peeking leaves the started intent on the queue, so opened can still find the result
        // screen.
        waitFor("the results", () -> shadowOf(search).peekNextStartedActivity() != null);
        return opened(search, SearchResultActivity.class);
    }

    static void assertCentredAt(double longitude, double latitude, int level) {
        assertEquals(level, MapManager.getInstance().getLevel());
        float[] place = PointUtilities.longlatToPixel(longitude, latitude, level);
        // The half-pixel tolerance allows rounding between the stored centre and the computed
        // place.
        assertEquals(place[0], MapManager.getInstance().getCentreX(), 0.5);
        assertEquals(place[1], MapManager.getInstance().getCentreY(), 0.5);
    }

    @Test
    public void searchByLocationListsLoadsMoreAndShowsThePickOnTheMap() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by location");
        SearchByLocationActivity search = opened(map, SearchByLocationActivity.class);
        assertFalse(search.findViewById(R.id.lastSearchResultButton).isEnabled());
        SearchResultActivity results = search(search, "street");
        ListView list = (ListView) results.findViewById(R.id.searchResultListView);
        // The list holds twenty results plus a "Load More Result ..." row at index 20.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Load More Result ...", list.getAdapter().getItem(20));
        shadowOf(list).performItemClick(20);
        // The last row, index 22, is a result, so no Load More row trails the longer list.
        waitFor("the next page", () -> list.getAdapter().getCount() == 23);
        assertEquals("Macquarie Street, Hobart TAS 7000", list.getAdapter().getItem(22));
        assertEquals("Flinders Street Station\nFlinders Street, Melbourne VIC 3000", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        // Picking a result finishes the result and search screens in turn and leaves the map
        // centred on the pick at level 13.
        returnTo(search, results);
        returnTo(map, search);
        waitForTiles(map);
        assertCentredAt(144.9671, -37.8183, 13);
        assertTrue(count(mapView(map), Color.WHITE) > 100);
    }

    @Test
    public void aClosedResultListTakesNoLaterResults() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by location");
        SearchByLocationActivity search = opened(map, SearchByLocationActivity.class);
        SearchResultActivity results = search(search, "hobart");
        ListView list = (ListView) results.findViewById(R.id.searchResultListView);
        assertEquals(1, list.getAdapter().getCount());
        // The first list is closed before the second search starts. The check below that it still
        // has one row shows the later results never reached it.
        results.onBackPressed();
        returnTo(search, results);
        SearchResultActivity next = search(search, "street");
        assertEquals(21, ((ListView) next.findViewById(R.id.searchResultListView)).getAdapter().getCount());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void previouslyViewedAndLastResultReopenWhatWasFound() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by location");
        SearchByLocationActivity search = opened(map, SearchByLocationActivity.class);
        SearchResultActivity results = search(search, "hobart");
        shadowOf((ListView) results.findViewById(R.id.searchResultListView)).performItemClick(0);
        returnTo(search, results);
        returnTo(map, search);
        openSearch(map, "Search by location");
        search = opened(map, SearchByLocationActivity.class);
        ListView viewed = (ListView) search.findViewById(R.id.previouslyViewedResultListView);
        // Each entry joins the result's name and address with a newline, as the result rows do.
        assertEquals("Hobart Town Hall\nMacquarie Street, Hobart TAS 7000", viewed.getAdapter().getItem(0));
        search.findViewById(R.id.lastSearchResultButton).performClick();
        results = opened(search, SearchResultActivity.class);
        assertEquals("Search Term: hobart", ((android.widget.TextView) results.findViewById(R.id.searchTermTextView)).getText().toString());
        shadowOf((ListView) results.findViewById(R.id.searchResultListView)).performItemClick(0);
        returnTo(search, results);
        returnTo(map, search);
        openSearch(map, "Search by location");
        search = opened(map, SearchByLocationActivity.class);
        viewed = (ListView) search.findViewById(R.id.previouslyViewedResultListView);
        // Viewing the same result a second time leaves a single entry, with no duplicate added.
        assertEquals(1, viewed.getAdapter().getCount());
        // Moving to level 5 first means that reaching level 13 afterwards proves the pick from the
        // viewed list set the level.
        MapManager.getInstance().goToLevel(5);
        shadowOf(viewed).performItemClick(0);
        returnTo(map, search);
        waitForTiles(map);
        assertCentredAt(147.3290, -42.8826, 13);
    }

    @Test
    public void searchByLocationAlertsOnAnEmptyTermAndOnAFailure() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by location");
        SearchByLocationActivity search = opened(map, SearchByLocationActivity.class);
        Button searchButton = (Button) search.findViewById(R.id.searchFtsButton);
        ((EditText) search.findViewById(R.id.searchFtsEditText)).setText("   ");
        searchButton.performClick();
        assertEquals("Please enter the search term", alert());
        servicesDown();
        ((EditText) search.findViewById(R.id.searchFtsEditText)).setText("street");
        searchButton.performClick();
        // The button stays disabled while the request runs, and the wait below ends when the
        // failure re-enables it.
        assertFalse(searchButton.isEnabled());
        waitFor("the error", () -> searchButton.isEnabled());
        assertEquals("Search Error. Please try again later", alert());
        // The button's label is back to "Search" after the failure.
        assertEquals("Search", searchButton.getText().toString());
    }

    /** Searches the book, page and grid on the map reference screen. */
    private static void searchReference(SearchByMapReferenceActivity reference, int book, String page, String grid) {
        ((Spinner) reference.findViewById(R.id.bookSpinner)).setSelection(book);
        ((EditText) reference.findViewById(R.id.pageEditText)).setText(page);
        ((EditText) reference.findViewById(R.id.gridEditText)).setText(grid);
        reference.findViewById(R.id.searchMapReferenceButton).performClick();
        idle();
    }

    @Test
    public void mapReferenceMovesTheMapAndLocationDetailNamesItsGrid() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by map reference");
        SearchByMapReferenceActivity reference = opened(map, SearchByMapReferenceActivity.class);
        // The book at spinner position 0 is paired with page 45 and grid C7, the reference the
        // detail title later names.
        searchReference(reference, 0, "45", "C7");
        waitFor("the map reference", reference::isFinishing);
        waitForTiles(map);
        assertEquals(13, MapManager.getInstance().getLevel());
        // The long press at the centre first shows a "Direction" dialog, so the wait below looks
        // for a later alert whose text starts with "State".
        longPress(map, 160, 235);
        assertEquals("Direction", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseContext(map, "Location detail");
        waitFor("the book reference", () -> alert() != null && alert().startsWith("State"));
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Melway 45 C7", shadowOf(detail).getTitle().toString());
        assertEquals("State: VIC\nGrid: C7", alert());
    }

    @Test
    public void mapReferenceAndLocationDetailAlertWhenTheServiceFails() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by map reference");
        SearchByMapReferenceActivity reference = opened(map, SearchByMapReferenceActivity.class);
        servicesDown();
        searchReference(reference, 0, "45", "C7");
        waitFor("the answer", () -> reference.findViewById(R.id.searchMapReferenceButton).isEnabled());
        assertEquals("Search Error. Please try again later", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The reference screen is closed so the long press reaches the map.
        reference.onBackPressed();
        longPress(map, 160, 235);
        chooseContext(map, "Location detail");
        waitFor("the failure", () -> alert() != null);
        assertEquals("Search Error. Please try again later", alert());
    }

    @Test
    public void mapReferenceAlertsOnEmptyFieldsAndWhenNotFound() throws Exception {
        SDMapActivity map = launch();
        openSearch(map, "Search by map reference");
        SearchByMapReferenceActivity reference = opened(map, SearchByMapReferenceActivity.class);
        // Each empty field is caught by its own alert before any request is sent. A grid of one
        // space counts as empty.
        searchReference(reference, 2, "", "C7");
        assertEquals("Please enter the page", alert());
        searchReference(reference, 2, "12", " ");
        assertEquals("Please enter the grid", alert());
        searchReference(reference, 2, "999", "C7");
        waitFor("the answer", () -> reference.findViewById(R.id.searchMapReferenceButton).isEnabled());
        assertEquals("Not Found", alert());
        // A reference that is not found leaves the screen open and the map at its starting level.
        assertFalse(reference.isFinishing());
        assertEquals(3, MapManager.getInstance().getLevel());
    }
}
