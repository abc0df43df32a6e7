/*
 * Drives the bookmarks screens, the map's layer menu and the amenity search as a user would,
 * through the AppDriver helpers, and checks what the map then draws and which alerts it shows. The
 * static helpers openBookmarks, addBookmark, list, openAmenities and searchAmenities are shared
 * with DirectionsTest. The tests read and move the map through the MapManager, LayerManager and
 * SearchAmenityManager singletons. newProcess clears those singletons in the middle of a test, so
 * whatever must survive a restart has to come from storage or the services. Each step waits on the
 * main looper until the screen settles before it asserts.
 */
package com.dorvotix.ausmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.dorvotix.ausmap.activity.AddBookmarkActivity;
import com.dorvotix.ausmap.activity.EditBookmarkActivity;
import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.activity.SearchAmenityActivity;
import com.dorvotix.ausmap.activity.SearchAmenityResultActivity;
import com.dorvotix.ausmap.activity.ViewEditBookmarkActivity;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.model.Amenity;
import com.dorvotix.ausmap.manager.SearchAmenityManager;
import com.dorvotix.ausmap.util.PointUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BookmarkLayerAmenityTest extends AppDriver {

    /**
     * The colour the tests count on the map to tell whether bookmark markers are drawn; count
     * accepts pixels within 7 of it on each channel.
     */
    private static final int BOOKMARK = Color.rgb(200, 0, 160);

    /**
     * Taps the map's "view/edit bookmarks" item, then builds the activity that the map started, so
     * the returned screen is already created and resumed.
     */
    static ViewEditBookmarkActivity openBookmarks(SDMapActivity map) {
        chooseOption(map, R.id.viewEditBookmarksMenuItem);
        return opened(map, ViewEditBookmarkActivity.class);
    }

    /** "Add to bookmark" from the bookmarks screen's menu, with the name typed in and saved. */
    static AddBookmarkActivity addBookmark(ViewEditBookmarkActivity bookmarks, String name) {
        // Typing and saving happen on the add screen. The bookmark takes the map's current centre
        // and level, as the first test shows by reopening it.
        chooseOption(bookmarks, R.id.addToBookmarkMenuItem);
        AddBookmarkActivity add = opened(bookmarks, AddBookmarkActivity.class);
        ((EditText) add.findViewById(R.id.favouriteNameEditText)).setText(name);
        add.findViewById(R.id.saveFavouriteButton).performClick();
        // A refused name leaves the add screen open with an alert. Only an accepted one finishes
        // it, and only then is its result handed back. The caller checks alert() and isFinishing
        // on the returned screen.
        if (add.isFinishing()) {
            returnTo(bookmarks, add);
        }
        return add;
    }

    /**
     * The list whose adapter items are the bookmark names in the order the tests expect, for
     * example "Home" at 0 and "Work" at 1 after adding them in that order.
     */
    static ListView list(ViewEditBookmarkActivity bookmarks) {
        return (ListView) bookmarks.findViewById(R.id.favouritesListView);
    }

    /**
     * Saves a bookmark at level 14 and moves the map elsewhere at level 5. It then restarts the
     * app and opens the bookmark, which must bring the map back to the saved centre and level and
     * draw over 100 white pixels.
     */
    @Test
    public void bookmarksAreAddedListedOpenedOnTheMapAndKeptOverARestart() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(144.9665, -37.8150, 14);
        waitForTiles(map);
        ViewEditBookmarkActivity bookmarks = openBookmarks(map);
        // The test expects no bookmark before the first add.
        assertEquals(0, list(bookmarks).getAdapter().getCount());
        addBookmark(bookmarks, "Town Hall");
        assertEquals("Bookmark Added", alert());
        assertEquals("Town Hall", list(bookmarks).getAdapter().getItem(0));
        bookmarks.onBackPressed();
        MapManager.getInstance().goToPosition(151.2069, -33.8731, 5);
        waitForTiles(map);
        // With the singletons dropped, the bookmark list after the second launch can only come
        // from what was stored, not from memory.
        newProcess();
        map = launch();
        bookmarks = openBookmarks(map);
        shadowOf(list(bookmarks)).performItemClick(0);
        returnTo(map, bookmarks);
        waitForTiles(map);
        SearchTest.assertCentredAt(144.9665, -37.8150, 14);
        assertTrue(count(mapView(map), Color.WHITE) > 100);
    }

    /**
     * A name of only spaces counts as empty and a second "Home" is refused. In both cases the add
     * screen stays open and the list keeps one entry.
     */
    @Test
    public void anEmptyOrExistingNameIsRefused() throws Exception {
        SDMapActivity map = launch();
        ViewEditBookmarkActivity bookmarks = openBookmarks(map);
        AddBookmarkActivity add = addBookmark(bookmarks, "  ");
        assertEquals("Please enter the name", alert());
        assertFalse(add.isFinishing());
        addBookmark(bookmarks, "Home");
        add = addBookmark(bookmarks, "Home");
        assertEquals("Adding bookmark failed. Please try again later.", alert());
        assertFalse(add.isFinishing());
        assertEquals(1, list(bookmarks).getAdapter().getCount());
    }

    /**
     * Opening the context menu on list child 1 targets "Work". A rename to a single space is
     * refused with an alert and keeps the edit screen open. A rename to "Office" finishes it and
     * updates row 1. Deleting row 0 then removes "Home", so "Office" moves to row 0.
     */
    @Test
    public void aLongPressRenamesOrDeletesABookmark() throws Exception {
        SDMapActivity map = launch();
        ViewEditBookmarkActivity bookmarks = openBookmarks(map);
        addBookmark(bookmarks, "Home");
        addBookmark(bookmarks, "Work");
        list(bookmarks).showContextMenuForChild(list(bookmarks).getChildAt(1));
        chooseContext(bookmarks, "Rename");
        EditBookmarkActivity edit = opened(bookmarks, EditBookmarkActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.nameEditText);
        assertEquals("Work", name.getText().toString());
        name.setText(" ");
        edit.findViewById(R.id.renameBookmarkButton).performClick();
        assertEquals("Please enter the bookmark name", alert());
        name.setText("Office");
        edit.findViewById(R.id.renameBookmarkButton).performClick();
        returnTo(bookmarks, edit);
        assertEquals("Bookmark Renamed", alert());
        assertEquals("Office", list(bookmarks).getAdapter().getItem(1));
        list(bookmarks).showContextMenuForChild(list(bookmarks).getChildAt(0));
        chooseContext(bookmarks, "Delete");
        assertEquals(1, list(bookmarks).getAdapter().getCount());
        assertEquals("Office", list(bookmarks).getAdapter().getItem(0));
    }

    /**
     * The bookmark layer is off by default, so a fresh bookmark draws nothing until "Bookmarks" is
     * chosen from the "Layers" dialog.
     */
    @Test
    public void theBookmarkLayerDrawsBookmarksThatShowTheirNameWhenTapped() throws Exception {
        SDMapActivity map = launch();
        ViewEditBookmarkActivity bookmarks = openBookmarks(map);
        addBookmark(bookmarks, "Middle");
        bookmarks.onBackPressed();
        assertEquals(0, count(mapView(map), BOOKMARK));
        chooseOption(map, R.id.layerMenuItem);
        assertEquals("Layers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseContext(map, "Bookmarks");
        assertTrue(count(mapView(map), BOOKMARK) > 50);
        // The point (160, 235) on screen is the map centre throughout these tests. "Middle" was
        // saved there, so a tap 3 px right and 3 px up hits its marker and shows its name.
        tap(map, 163, 232);
        assertEquals("Middle", alert());
        // The layer dialog shows the active layer with a check mark. Choosing "Points of interest"
        // turns the bookmark layer off and its markers disappear.
        chooseOption(map, R.id.layerMenuItem);
        assertTrue(contextItem("Bookmarks").isChecked());
        assertFalse(contextItem("Points of interest").isChecked());
        chooseContext(map, "Points of interest");
        assertFalse(LayerManager.getInstance().isBookmarkLayerActive());
        assertEquals(0, count(mapView(map), BOOKMARK));
    }

    /** Opens "Search amenity" and waits for its categories. */
    static SearchAmenityActivity openAmenities(SDMapActivity map) {
        // The categories load when the screen opens, behind a progress dialog. The helper checks
        // that dialog's message and then waits until it hides.
        chooseOption(map, R.id.searchAmenityMenuItem);
        SearchAmenityActivity amenities = opened(map, SearchAmenityActivity.class);
        ProgressDialog progress = progress();
        assertEquals("Retrieving categories", shadowOf(progress).getMessage().toString());
        waitFor("the categories", () -> !progress.isShowing());
        return amenities;
    }

    /** The progress dialog shown last. */
    private static ProgressDialog progress() {
        // Keeps the last ProgressDialog among all dialogs shown so far, or null when there is
        // none.
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        return progress;
    }

    /**
     * radius and category are spinner positions, not distances or ids. For example, category 2 is
     * "Railway Station" in the list the first amenity test checks.
     */
    static void searchAmenities(SearchAmenityActivity amenities, int radius, int category) {
        ((Spinner) amenities.findViewById(R.id.radiusSpinner)).setSelection(radius);
        ((Spinner) amenities.findViewById(R.id.categorySpinner)).setSelection(category);
        Button search = (Button) amenities.findViewById(R.id.searchAmenityButton);
        // The button turns to "Searching ..." at once. The wait ends when the button is enabled
        // again (failure or empty result) or when the screen finishes to show results on the map.
        search.performClick();
        assertEquals("Searching ...", search.getText().toString());
        waitFor("the amenities", () -> search.isEnabled() || amenities.isFinishing());
    }

    /**
     * Starting at level 14, a search with radius 1 for "Railway Station" must close the screen,
     * turn on the points-of-interest layer and settle the map at level 11.
     */
    @Test
    public void amenitySearchShowsThePoiLayerAtALevelWithAResultThatATapDescribes() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(144.9600, -37.8150, 14);
        waitForTiles(map);
        SearchAmenityActivity amenities = openAmenities(map);
        Spinner categories = (Spinner) amenities.findViewById(R.id.categorySpinner);
        assertEquals(4, categories.getAdapter().getCount());
        assertEquals("Railway Station", categories.getAdapter().getItem(2));
        searchAmenities(amenities, 1, 2);
        assertTrue(amenities.isFinishing());
        waitForTiles(map);
        assertTrue(LayerManager.getInstance().isPoiLayerActive());
        assertEquals(11, MapManager.getInstance().getLevel());
        // The icon's pixel at (10, 10) gives a colour to count. Over 100 such pixels on the map
        // mean icons are drawn.
        Bitmap icon = BitmapFactory.decodeResource(map.getResources(), R.drawable.amenity3);
        int iconColour = icon.getPixel(10, 10);
        assertTrue(count(mapView(map), iconColour) > 100);
        Amenity nearest = SearchAmenityManager.getInstance().getLastSearchResult().get(0);
        assertEquals("Flinders Street Station", nearest.getName());
        // Converts the nearest result to pixels at level 11 and shifts it so the map centre lands
        // on screen point (160, 235). It then aims 8 px higher, onto the icon above the point. For
        // a result exactly at the centre, the tap falls at (160, 227).
        float[] at = PointUtilities.longlatToPixel(nearest.getLongitude(), nearest.getLatitude(), 11);
        int whiteBefore = count(mapView(map), Color.WHITE);
        tap(map, 160 + at[0] - MapManager.getInstance().getCentreX(), 235 + at[1] - MapManager.getInstance().getCentreY() - 8);
        // The tap must add over 500 white pixels, the bubble that describes the result.
        assertTrue(count(mapView(map), Color.WHITE) > whiteBefore + 500);
        // Built with no intent, the result list can only get its two names from the last search
        // kept in SearchAmenityManager.
        SearchAmenityResultActivity list = Robolectric.buildActivity(SearchAmenityResultActivity.class).setup().get();
        ListView names = (ListView) list.findViewById(R.id.amenitySearchResultListView);
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Southern Cross Station", names.getAdapter().getItem(1));
    }

    /**
     * Distances come back in kilometres. Melbourne to Sydney must be 713 within 2, and a point to
     * itself must be 0.
     */
    @Test
    public void theAmenityBubblesDistanceIsInKilometres() {
        assertEquals(713, PointUtilities.distanceBetweenTwoPoints(144.9665, -37.8150, 151.2069, -33.8731), 2);
        assertEquals(0, PointUtilities.distanceBetweenTwoPoints(130.8450, -12.0, 130.8450, -12.0), 1e-9);
    }

    /**
     * From level 14, radius 3 and category 3 must zoom the map out to a level where the result at
     * (144.9717, -37.8033) is within 235 px of the centre vertically. One level further in, it
     * must fall outside the 160 by 235 px half-screen.
     */
    @Test
    public void amenitySearchGoesOutUntilAResultShowsAndAlertsWhenThereIsNone() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(144.9900, -37.8300, 14);
        waitForTiles(map);
        SearchAmenityActivity amenities = openAmenities(map);
        searchAmenities(amenities, 3, 3);
        waitForTiles(map);
        int level = MapManager.getInstance().getLevel();
        float[] museum = PointUtilities.longlatToPixel(144.9717, -37.8033, level);
        assertTrue(Math.abs(museum[1] - MapManager.getInstance().getCentreY()) <= 235);
        float[] above = PointUtilities.longlatToPixel(144.9717, -37.8033, level + 1);
        float[] centre = PointUtilities.longlatToPixel(144.9900, -37.8300, level + 1);
        assertTrue(Math.abs(above[1] - centre[1]) > 235 || Math.abs(above[0] - centre[0]) > 160);
        MapManager.getInstance().goToPosition(135.0, -25.0, 14);
        amenities = openAmenities(map);
        // An empty search shows "Empty Result", resets the button to "Search" and keeps the screen
        // open. The result list then holds the single row "Empty Result".
        searchAmenities(amenities, 0, 0);
        assertEquals("Empty Result", alert());
        assertEquals("Search", ((Button) amenities.findViewById(R.id.searchAmenityButton)).getText().toString());
        assertFalse(amenities.isFinishing());
        assertEquals("Empty Result", ((ListView) Robolectric.buildActivity(SearchAmenityResultActivity.class).setup().get()
                .findViewById(R.id.amenitySearchResultListView)).getAdapter().getItem(0));
    }

    @Test
    public void amenityServiceFailuresAlert() throws Exception {
        SDMapActivity map = launch();
        SearchAmenityActivity amenities = openAmenities(map);
        // With every connection dropped, the search fails with an alert and the screen stays open.
        servicesDown();
        searchAmenities(amenities, 0, 0);
        assertEquals("Error: Search Error. Please try again later", alert());
        assertFalse(amenities.isFinishing());
        // Dropping the singletons also drops the categories fetched before. The next screen must
        // fetch them again, fail, hide its progress dialog and alert.
        newProcess();
        chooseOption(map, R.id.searchAmenityMenuItem);
        SearchAmenityActivity without = opened(map, SearchAmenityActivity.class);
        ProgressDialog progress = progress();
        waitFor("the failure", () -> alert() != null && alert().startsWith("Cannot retrieve category"));
        assertFalse(progress.isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Button search = (Button) without.findViewById(R.id.searchAmenityButton);
        // Without categories, a tap on Search starts nothing: the text stays "Search" and the
        // screen stays open.
        search.performClick();
        assertEquals("Search", search.getText().toString());
        assertFalse(without.isFinishing());
    }

    @Test
    public void aClosedAmenityScreenTakesNoLaterCategories() throws Exception {
        SDMapActivity map = launch();
        SearchAmenityActivity amenities = openAmenities(map);
        Spinner categories = (Spinner) amenities.findViewById(R.id.categorySpinner);
        // Keeps the adapter of the first screen's spinner. After that screen is closed and a
        // second one loads its categories, the old spinner must still hold the same adapter, so a
        // closed screen receives no later categories.
        SpinnerAdapter shown = categories.getAdapter();
        amenities.onBackPressed();
        close(amenities);
        openAmenities(map);
        assertSame(shown, categories.getAdapter());
    }
}
