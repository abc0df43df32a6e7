/*
 * Drives the directions features as a user would: the routing form, map picking, the map's
 * long-press menu, the bubble's directions link and the steps screen. Each test launches the map
 * through AppDriver and goes through the form or the context menu. It waits for the map to start
 * the steps screen, then checks what the map draws in blue and in the two marker colours, and the
 * start and end positions MapView keeps. Screen point (160, 235) is the map centre. Offsets from
 * it are turned into coordinates through PointUtilities with MapManager's centre and level. Some
 * tests reuse the helpers of BookmarkLayerAmenityTest and SearchTest.
 */
package com.dorvotix.ausmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotix.ausmap.activity.PickMapActivity;
import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.RoutingActivity;
import com.dorvotix.ausmap.activity.RoutingDirectionActivity;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.activity.SearchByLocationActivity;
import com.dorvotix.ausmap.activity.SearchResultActivity;
import com.dorvotix.ausmap.activity.ViewEditBookmarkActivity;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.util.PointUtilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DirectionsTest extends AppDriver {

    /**
     * Colours of the start and end markers and of bookmark markers. count matches them within 7
     * per channel, while firstPixel needs an exact match.
     */
    private static final int A_MARKER = Color.rgb(0, 140, 40);
    private static final int B_MARKER = Color.rgb(200, 0, 0);
    private static final int BOOKMARK = Color.rgb(200, 0, 160);

    /**
     * Taps the map's directions item and builds the form the map started.
     */
    static RoutingDirectionActivity openForm(SDMapActivity map) {
        chooseOption(map, R.id.directionMenuItem);
        return opened(map, RoutingDirectionActivity.class);
    }

    static EditText field(RoutingDirectionActivity form, int id) {
        return (EditText) form.findViewById(id);
    }

    /** Fills in the form (a null origin keeps what it holds), taps "Get directions" and returns to the map. */
    static void getDirections(SDMapActivity map, RoutingDirectionActivity form, String origin, String destination) {
        // Setting an origin first clears "my location", because the origin field is disabled while
        // that box is checked. A null origin leaves both the box and the field as they are.
        if (origin != null) {
            ((CheckBox) form.findViewById(R.id.myLocationCheckBox)).setChecked(false);
            field(form, R.id.originEditText).setText(origin);
        }
        field(form, R.id.destinationEditText).setText(destination);
        form.findViewById(R.id.getDirectionButton).performClick();
        // A refused form stays open with an alert. Only a finished form hands its result back to
        // the map.
        if (form.isFinishing()) {
            returnTo(map, form);
        }
    }

    /** Waits for the route's steps screen, which the map opens once the route is drawn. */
    static RoutingActivity steps(SDMapActivity map) {
        // The map starts the steps screen only after the route is drawn, so a pending started
        // activity on the map marks the end of routing.
        waitFor("the route", () -> shadowOf(map).peekNextStartedActivity() != null);
        RoutingActivity steps = opened(map, RoutingActivity.class);
        waitForTiles(map);
        return steps;
    }

    /**
     * Over 50 pixels each of the blue route, the start marker and the end marker.
     */
    static void assertRouteDrawn(SDMapActivity map) {
        assertTrue(count(mapView(map), Color.BLUE) > 50);
        assertTrue(count(mapView(map), A_MARKER) > 50);
        assertTrue(count(mapView(map), B_MARKER) > 50);
    }

    /**
     * The route has three steps, the first heading north-east, and a total distance starting with
     * 7.
     */
    @Test
    public void directionsDrawTheRouteAndListTheStepsThatCentreTheMap() throws Exception {
        SDMapActivity map = launch();
        RoutingDirectionActivity form = openForm(map);
        getDirections(map, form, "Flinders Street Station", "Sydney Town Hall");
        RoutingActivity steps = steps(map);
        assertRouteDrawn(map);
        ListView list = (ListView) steps.findViewById(R.id.routingListView);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Head north-east for "));
        assertTrue(((TextView) steps.findViewById(R.id.totalDistanceTextView)).getText().toString().startsWith("Total distance: 7"));
        assertTrue(((TextView) steps.findViewById(R.id.totalTimeTextView)).getText().toString().startsWith("Total time: "));
        assertTrue(((TextView) steps.findViewById(R.id.copyrightTextView)).getText().toString().contains("stand-in directions"));
        int level = MapManager.getInstance().getLevel();
        // Tapping step 1 closes the steps screen and centres the map one third of the way from
        // start to end, at the level it had before. The "routing detail" menu item then reopens
        // the same three steps.
        shadowOf(list).performItemClick(1);
        assertTrue(steps.isFinishing());
        waitForTiles(map);
        double[] start = mapView(map).getStartRoutingPosition();
        double[] end = mapView(map).getEndRoutingPosition();
        SearchTest.assertCentredAt(start[0] + (end[0] - start[0]) / 3, start[1] + (end[1] - start[1]) / 3, level);
        chooseOption(map, R.id.routingDetailMenuItem);
        assertEquals(3, ((ListView) opened(map, RoutingActivity.class).findViewById(R.id.routingListView)).getAdapter().getCount());
    }

    @Test
    public void aStepWhoseTextHoldsACharacterEntityIsListedAndCentresTheMap() throws Exception {
        SDMapActivity map = launch();
        // A steps bundle built by hand. Each "routingSteps" entry is HTML text, then "#", then
        // "longitude,latitude". "routingText" is time, distance and attribution joined by colons.
        Bundle route = new Bundle();
        route.putStringArrayList("routingSteps", new ArrayList<String>(Arrays.asList(
                "Turn <b>left</b> onto <b>O&#39;Connell St</b> for <b>0.2 km</b>#151.2106,-33.8651")));
        route.putString("routingText", "1 min:0.2 km:Powered by Google");
        Intent intent = new Intent(map, RoutingActivity.class).putExtra("routingBundle", route);
        ListView list = (ListView) Robolectric.buildActivity(RoutingActivity.class, intent).setup().get()
                .findViewById(R.id.routingListView);
        // The listed text drops the tags and shows &#39; as an apostrophe.
        assertEquals("Turn left onto O'Connell St for 0.2 km", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        // Tapping that step centres the map on the coordinates after "#", at level 3.
        SearchTest.assertCentredAt(151.2106, -33.8651, 3);
    }

    @Test
    public void reverseSwapsAndMyLocationRoutesFromTheNextFix() throws Exception {
        SDMapActivity map = launch();
        RoutingDirectionActivity form = openForm(map);
        CheckBox myLocation = (CheckBox) form.findViewById(R.id.myLocationCheckBox);
        // "My location" starts checked and keeps the origin field disabled. Reverse swaps the two
        // fields' texts, and checking the box again disables the origin.
        assertTrue(myLocation.isChecked());
        assertFalse(field(form, R.id.originEditText).isEnabled());
        myLocation.setChecked(false);
        field(form, R.id.originEditText).setText("Perth Town Hall");
        field(form, R.id.destinationEditText).setText("Fremantle Markets");
        form.findViewById(R.id.reverseButton).performClick();
        assertEquals("Fremantle Markets", field(form, R.id.originEditText).getText().toString());
        assertEquals("Perth Town Hall", field(form, R.id.destinationEditText).getText().toString());
        myLocation.setChecked(true);
        assertFalse(field(form, R.id.originEditText).isEnabled());
        // With "my location" checked, the route waits for a position. The simulated GPS fix
        // becomes the route's start within 1e-5.
        getDirections(map, form, null, "Perth Town Hall");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(115.8575);
        fix.setLatitude(-31.9505);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        steps(map);
        assertRouteDrawn(map);
        assertEquals(115.8575, mapView(map).getStartRoutingPosition()[0], 1e-5);
        assertEquals(-31.9505, mapView(map).getStartRoutingPosition()[1], 1e-5);
    }

    @Test
    public void emptyFieldsAndAnUnknownPlaceAlert() throws Exception {
        SDMapActivity map = launch();
        RoutingDirectionActivity form = openForm(map);
        // A space-only origin and an empty destination are both refused before any request. An
        // unknown place fails with a "Routing Failed" alert and leaves the map without steps.
        getDirections(map, form, " ", "Sydney Town Hall");
        assertEquals("Please enter the origin", alert());
        getDirections(map, form, "Sydney Town Hall", "");
        assertEquals("Please enter the destination", alert());
        getDirections(map, form, "Atlantis Town Hall", "Sydney Town Hall");
        waitFor("the failure", () -> alert() != null);
        assertEquals("Routing Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(mapView(map).getSteps());
    }

    @Test
    public void aPointPickedOnAMapFillsTheFormWithItsAddressAndStartsTheRoute() throws Exception {
        SDMapActivity map = launch();
        RoutingDirectionActivity form = openForm(map);
        // Picking the origin on a map clears "my location" and opens the pick screen.
        form.findViewById(R.id.pickMapOriginButton).performClick();
        assertFalse(((CheckBox) form.findViewById(R.id.myLocationCheckBox)).isChecked());
        PickMapActivity pick = opened(form, PickMapActivity.class);
        // The pick screen reads the shared MapManager, so moving it here moves the picker's map.
        MapManager.getInstance().goToPosition(144.9665, -37.8150, 12);
        idle();
        int width = mapView(pick).getWidth();
        int height = mapView(pick).getHeight();
        // The tap falls 20 px right of and 10 px above the view centre. Advancing the looper clock
        // 400 ms lets handlers posted with a delay run before the address is awaited.
        touch(pick, MotionEvent.ACTION_DOWN, width / 2 + 20, height / 2 - 10, 0);
        touch(pick, MotionEvent.ACTION_UP, width / 2 + 20, height / 2 - 10, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("the address", () -> mapView(pick).getBubbleText().endsWith("Australia"));
        assertEquals("Swanston Street, Melbourne VIC 3000, Australia", mapView(pick).getBubbleText());
        // The picked point is the map centre moved by the same (+20, -10) px at level 12. This
        // relies on the view centre matching MapManager's centre.
        double[] picked = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX() + 20,
                MapManager.getInstance().getCentreY() - 10, 12);
        find(pick, "Pick it").performClick();
        returnTo(form, pick);
        // "Pick it" returns the point. The form then fills the origin with its address, and the
        // route must start at the picked point within 1e-4.
        waitFor("the origin's address", () -> field(form, R.id.originEditText).getText().toString().endsWith("Australia"));
        getDirections(map, form, null, "Sydney Town Hall");
        steps(map);
        assertEquals(picked[0], mapView(map).getStartRoutingPosition()[0], 1e-4);
        assertEquals(picked[1], mapView(map).getStartRoutingPosition()[1], 1e-4);
    }

    /** {longitude, latitude} of the "latitude,longitude" text sent for a place. */
    private static double[] coordinates(String sent) {
        // Swaps the order. "-33.8731,151.2069" gives {151.2069, -33.8731}.
        String[] latLng = sent.split(",");
        return new double[] { Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0]) };
    }

    @Test
    public void pointsPickedWhileAddressesFailToArriveAreSentAsCoordinates() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(151.2069, -33.8731, 12);
        waitForTiles(map);
        double[] there = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX(), MapManager.getInstance().getCentreY(), 12);
        // Services go down before the long press, so neither the destination nor the picked origin
        // can get an address.
        servicesDown();
        longPress(map, 160, 235);
        chooseContext(map, "Direction to here");
        RoutingDirectionActivity form = opened(map, RoutingDirectionActivity.class);
        form.findViewById(R.id.pickMapOriginButton).performClick();
        PickMapActivity pick = opened(form, PickMapActivity.class);
        int width = mapView(pick).getWidth();
        int height = mapView(pick).getHeight();
        touch(pick, MotionEvent.ACTION_DOWN, width / 2 + 20, height / 2 - 10, 0);
        touch(pick, MotionEvent.ACTION_UP, width / 2 + 20, height / 2 - 10, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        double[] picked = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX() + 20,
                MapManager.getInstance().getCentreY() - 10, 12);
        find(pick, "Pick it").performClick();
        returnTo(form, pick);
        // The form looks up addresses on threads running its inner classes. Once none runs, both
        // fields must show "Location On Map ...".
        waitFor("the addresses to fail", () -> !running(RoutingDirectionActivity.class));
        assertEquals("Location On Map ...", field(form, R.id.originEditText).getText().toString());
        assertEquals("Location On Map ...", field(form, R.id.destinationEditText).getText().toString());
        // The result bundle must still carry both points, as "latitude,longitude" text, matching
        // the pressed and picked coordinates within 1e-6.
        form.findViewById(R.id.getDirectionButton).performClick();
        Bundle sent = shadowOf(form).getResultIntent().getBundleExtra("routingBundle");
        assertArrayEquals(picked, coordinates(sent.getString("origin")), 1e-6);
        assertArrayEquals(there, coordinates(sent.getString("destination")), 1e-6);
    }

    @Test
    public void directionFromHereOpensTheFormAndDirectionToHereThenRoutesAtOnce() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(151.2069, -33.8731, 12);
        waitForTiles(map);
        // A long press at the centre, then "Direction from here", opens the form with "my
        // location" cleared. The origin becomes the address of that point.
        longPress(map, 160, 235);
        chooseContext(map, "Direction from here");
        RoutingDirectionActivity form = opened(map, RoutingDirectionActivity.class);
        assertFalse(((CheckBox) form.findViewById(R.id.myLocationCheckBox)).isChecked());
        waitFor("the origin's address", () -> field(form, R.id.originEditText).getText().toString()
                .equals("George Street, Sydney NSW 2000, Australia"));
        getDirections(map, form, null, "Central Station");
        steps(map);
        double[] start = mapView(map).getStartRoutingPosition();
        // 90 px right of and 135 px up from the centre, at the level the route left the map on. On
        // screen that is (250, 100).
        double[] there = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX() + 90,
                MapManager.getInstance().getCentreY() - 135, MapManager.getInstance().getLevel());
        longPress(map, 160 + 90, 235 - 135);
        // "Direction to here" opens no form and routes at once. The start stays where the previous
        // route began, and the end becomes the pressed point.
        chooseContext(map, "Direction to here");
        steps(map);
        assertEquals(start[0], mapView(map).getStartRoutingPosition()[0], 1e-5);
        assertEquals(there[0], mapView(map).getEndRoutingPosition()[0], 1e-5);
        assertEquals(there[1], mapView(map).getEndRoutingPosition()[1], 1e-5);
    }

    @Test
    public void theBubblesDirectionsLinkOpensTheFormForThatPlace() throws Exception {
        SDMapActivity map = launch();
        SearchTest.openSearch(map, "Search by location");
        SearchByLocationActivity search = opened(map, SearchByLocationActivity.class);
        SearchResultActivity results = SearchTest.search(search, "gosford");
        shadowOf((ListView) results.findViewById(R.id.searchResultListView)).performItemClick(0);
        returnTo(search, results);
        returnTo(map, search);
        waitForTiles(map);
        // The bubble of the chosen search result draws its directions link in exact blue. A tap 2
        // px right of its top-left pixel opens the form with the place's text as destination.
        int[] link = firstPixel(map, Color.BLUE);
        tap(map, link[0] + 2, link[1]);
        RoutingDirectionActivity form = opened(map, RoutingDirectionActivity.class);
        assertEquals("Gosford Station  Mann Street  Gosford NSW 2250", field(form, R.id.destinationEditText).getText().toString());
        getDirections(map, form, "Newcastle City Hall", field(form, R.id.destinationEditText).getText().toString());
        steps(map);
        // The route must end at longitude 151.3410 within 1e-4.
        assertEquals(151.3410, mapView(map).getEndRoutingPosition()[0], 1e-4);
    }

    /** The top-left pixel of that colour in the map's drawing. */
    private static int[] firstPixel(SDMapActivity map, int colour) {
        // Scans row by row, so the result is the top-most row holding the colour and the left-most
        // pixel in it. Matching is exact, unlike count.
        Bitmap picture = picture(mapView(map));
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) == colour) {
                    return new int[] { x, y };
                }
            }
        }
        throw new AssertionError("Nothing of that colour on the map");
    }

    @Test
    public void directionFromMyLocationTogglesWithItsCheckMark() throws Exception {
        SDMapActivity map = launch();
        longPress(map, 160, 235);
        // The long-press menu shows "Direction from my location" checked by default. Choosing it
        // unchecks it.
        assertTrue(contextItem("Direction from my location").isChecked());
        assertFalse(contextItem("Location detail").isChecked());
        chooseContext(map, "Direction from my location");
        longPress(map, 160, 235);
        assertFalse(contextItem("Direction from my location").isChecked());
        // The second long press leaves its menu on screen, so it is dismissed before the options
        // menu opens.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The unchecked state carries over to the next form's checkbox.
        assertFalse(((CheckBox) openForm(map).findViewById(R.id.myLocationCheckBox)).isChecked());
    }

    @Test
    public void clearMapRemovesTheBubbleTheRouteAndTheLayers() throws Exception {
        SDMapActivity map = launch();
        MapManager.getInstance().goToPosition(153.0300, -27.4600, 14);
        waitForTiles(map);
        ViewEditBookmarkActivity bookmarks = BookmarkLayerAmenityTest.openBookmarks(map);
        BookmarkLayerAmenityTest.addBookmark(bookmarks, "Near the route");
        // Opening the bookmark brings the map to it with white drawn, and the bookmark layer is
        // turned on before the route is drawn.
        shadowOf(BookmarkLayerAmenityTest.list(bookmarks)).performItemClick(0);
        returnTo(map, bookmarks);
        chooseOption(map, R.id.layerMenuItem);
        chooseContext(map, "Bookmarks");
        getDirections(map, openForm(map), "Brisbane City Hall", "Royal Brisbane Hospital");
        steps(map);
        assertRouteDrawn(map);
        assertTrue(count(mapView(map), BOOKMARK) > 50);
        assertTrue(count(mapView(map), Color.WHITE) > 500);
        // "Clear map" turns the bookmark layer off. It removes the route, the start marker, the
        // bookmark markers and every white pixel, and takes the "routing detail" item out of the
        // options menu.
        chooseOption(map, R.id.clearMapMenuItem);
        assertFalse(LayerManager.getInstance().isBookmarkLayerActive());
        assertEquals(0, count(mapView(map), Color.BLUE));
        assertEquals(0, count(mapView(map), A_MARKER));
        assertEquals(0, count(mapView(map), BOOKMARK));
        assertEquals(0, count(mapView(map), Color.WHITE));
        assertNull(optionsMenu(map).findItem(R.id.routingDetailMenuItem));
    }
}
