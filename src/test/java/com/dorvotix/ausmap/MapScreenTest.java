/*
 * Drives the map screen through Robolectric and checks the map state that the MapManager singleton
 * holds after each user action. The actions covered are starting, zooming by buttons, double tap
 * and pinch, dragging, entering a level, going back, GPS fixes, losing the network, the About page
 * and sharing. Each test launches the map activity with the inherited driver helpers and feeds it
 * taps, built touch events or simulated location fixes. It then reads the level and centre back
 * from MapManager and compares them with PointUtilities conversions. showsCentreTile ties the
 * centre pixel to the drawn tiles, and goToLevel lets several tests here jump levels through the
 * level entry screen.
 */
package com.dorvotix.ausmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorvotix.ausmap.activity.AboutActivity;
import com.dorvotix.ausmap.activity.InputLevelActivity;
import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.model.MapImage;
import com.dorvotix.ausmap.util.PointUtilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The tests expect a launch to start at level 3, as the first test checks, and later assertions
 * such as the level staying at 3 after a cancelled entry rely on that start.
 */
public class MapScreenTest extends AppDriver {

    @Test
    public void startShowsTheSavedLevelTilesAroundTheCentreAndTheButtons() throws Exception {
        SDMapActivity map = launch();
        MapManager mapManager = MapManager.getInstance();
        assertEquals(3, mapManager.getLevel());
        assertNotNull(find(map, "Level 3"));
        assertTrue(showsCentreTile());
        // Both zoom buttons are expected in their enabled drawables because level 3 is at neither
        // end of the range.
        for (int button : new int[] { R.drawable.zoom_in_enabled, R.drawable.zoom_out_enabled, R.drawable.search,
                R.drawable.location, R.drawable.centre }) {
            assertNotNull(showing(map, button));
        }
    }

    /** Whether the tiles on the map hold the tile under the map's centre. */
    private static boolean showsCentreTile() {
        MapManager mapManager = MapManager.getInstance();
        // The result is read with the row at index 0 and the column at index 1, the same order the
        // tile comparison below uses.
        int[] centre = PointUtilities.pixelToRowCol(mapManager.getCentreX(), mapManager.getCentreY(), mapManager.getLevel());
        for (MapImage tile : mapManager.getToDrawImages()) {
            if (tile.getRow() == centre[0] && tile.getColumn() == centre[1]) {
                return true;
            }
        }
        // This is also reached when no tiles are queued for drawing.
        return false;
    }

    @Test
    public void zoomButtonsChangeTheLevelAndShowDisabledAtTheEnds() throws Exception {
        SDMapActivity map = launch();
        // Buttons are hit by position from the bottom of the decor view: the level changes show
        // that x 10 is zoom in and x 66 is zoom out.
        int height = map.getWindow().getDecorView().getHeight();
        tap(map, 10, height - 10);
        waitForTiles(map);
        assertEquals(4, MapManager.getInstance().getLevel());
        assertNotNull(find(map, "Level 4"));
        tap(map, 66, height - 10);
        waitForTiles(map);
        assertEquals(3, MapManager.getInstance().getLevel());
        // Jumping through the menu reaches the top end without thirteen taps.
        goToLevel(map, "16");
        assertNotNull(showing(map, R.drawable.zoom_in_disabled));
        assertNull(showing(map, R.drawable.zoom_in_enabled));
        // Nothing is expected to load at level 16, so the level is checked straight away with no
        // wait for tiles.
        tap(map, 10, height - 10);
        assertEquals(16, MapManager.getInstance().getLevel());
        goToLevel(map, "1");
        assertNotNull(showing(map, R.drawable.zoom_out_disabled));
        // At level 1 zoom in is enabled again while zoom out is disabled.
        assertNotNull(showing(map, R.drawable.zoom_in_enabled));
        tap(map, 66, height - 10);
        assertEquals(1, MapManager.getInstance().getLevel());
    }

    @Test
    public void doubleTapZoomsIn() throws Exception {
        SDMapActivity map = launch();
        // The offsets 0, 50, 150 and 200 ms put the second press 100 ms after the first release,
        // well inside the platform's double-tap timeout.
        touch(map, MotionEvent.ACTION_DOWN, 160, 200, 0);
        touch(map, MotionEvent.ACTION_UP, 160, 200, 50);
        touch(map, MotionEvent.ACTION_DOWN, 160, 200, 150);
        touch(map, MotionEvent.ACTION_UP, 160, 200, 200);
        waitForTiles(map);
        assertEquals(4, MapManager.getInstance().getLevel());
        assertTrue(showsCentreTile());
    }

    @Test
    public void pinchZoomsByTheSpreadAndClosesToZoomOut() throws Exception {
        SDMapActivity map = launch();
        // Spreading from 180 to 460 px, about 2.6 times, raises the level from 3 to 5, and closing
        // from 460 to 190 brings it back by two.
        pinch(map, 180, 460);
        waitForTiles(map);
        assertEquals(5, MapManager.getInstance().getLevel());
        pinch(map, 460, 190);
        waitForTiles(map);
        assertEquals(3, MapManager.getInstance().getLevel());
        assertNotNull(find(map, "Level 3"));
    }

    /** Two fingers above and below the screen centre, moved 10 px at a time from one span to the other, then lifted. */
    private static void pinch(SDMapActivity map, int from, int to) {
        long time = 0;
        // The first finger starts where twoFingers puts pointer 0. For a start span of 180 that is
        // y = 235 - 90 = 145.
        touch(map, MotionEvent.ACTION_DOWN, 160, 235 - from / 2f, time);
        // The pointer index 1 is shifted into the action's index bits, so the second finger is the
        // one reported as going down.
        twoFingers(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, time);
        // The loop ends only when span lands exactly on the target, so the difference must be a
        // multiple of 10, as 280 and -270 are.
        for (int span = from; span != to; span += Integer.signum(to - from) * 10) {
            twoFingers(map, MotionEvent.ACTION_MOVE, span, time += 20);
        }
        // A final move at the exact target span makes the last spread the one the gesture sees.
        twoFingers(map, MotionEvent.ACTION_MOVE, to, time += 20);
        // The second finger lifts first, again marked with index 1, and the remaining finger is
        // lifted at its last upper position.
        twoFingers(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, time += 20);
        touch(map, MotionEvent.ACTION_UP, 160, 235 - to / 2f, time + 20);
        idle();
    }

    /**
     * Places pointer 0 at y = 235 - span/2 and pointer 1 at 235 + span/2, so their distance equals
     * span. A span of 460 gives y 5 and 465.
     */
    private static void twoFingers(SDMapActivity map, int action, float span, long time) {
        // The down time is now and the event time is now plus the offset, so the offsets from
        // pinch keep the events in order.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 160;
            coords[i].y = 235 + (i == 0 ? -span : span) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The values after the coordinates fill metaState, buttonState, xPrecision, yPrecision,
        // deviceId, edgeFlags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now + time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatching through the decor view sends the event down the view hierarchy the way a
        // real touch travels.
        map.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is not touched after dispatch, so it goes back to the platform's pool.
        event.recycle();
    }

    @Test
    public void dragPansTheMapAndLoadsTheTilesOfTheNewView() throws Exception {
        SDMapActivity map = launch();
        float centreX = MapManager.getInstance().getCentreX();
        float centreY = MapManager.getInstance().getCentreY();
        touch(map, MotionEvent.ACTION_DOWN, 250, 300, 0);
        // Each of the five moves goes 40 px left and 30 px up, 200 and 150 in all, so the map
        // centre is expected to move by +200 and +150.
        for (int step = 1; step <= 5; step++) {
            touch(map, MotionEvent.ACTION_MOVE, 250 - 40 * step, 300 - 30 * step, 20 * step);
        }
        touch(map, MotionEvent.ACTION_UP, 50, 150, 200);
        waitForTiles(map);
        assertEquals(centreX + 200, MapManager.getInstance().getCentreX(), 0.01);
        assertEquals(centreY + 150, MapManager.getInstance().getCentreY(), 0.01);
        assertTrue(showsCentreTile());
    }

    /** Opens "Go to level" from the options menu, enters the level and taps Go. */
    static InputLevelActivity goToLevel(SDMapActivity map, String level) {
        chooseOption(map, R.id.goToLevelMenuItem);
        InputLevelActivity input = opened(map, InputLevelActivity.class);
        ((EditText) input.findViewById(R.id.levelEditText)).setText(level);
        input.findViewById(R.id.goLevelButton).performClick();
        idle();
        // Only an accepted entry closes the screen and loads tiles. A rejected entry leaves it
        // open, and the caller gets it back to try again.
        if (input.isFinishing()) {
            waitForTiles(map);
        }
        return input;
    }

    @Test
    public void goToLevelChecksTheEntryAndMovesTheMapToIt() throws Exception {
        SDMapActivity map = launch();
        // An empty entry is the first rejection tested, and it is answered with its own alert.
        InputLevelActivity input = goToLevel(map, "");
        assertEquals("Please enter the zooming level", alert());
        // 0 and 17 lie just outside 1 to 16, the ends the zoom test reaches.
        for (String outOfRange : new String[] { "0", "17" }) {
            ((EditText) input.findViewById(R.id.levelEditText)).setText(outOfRange);
            input.findViewById(R.id.goLevelButton).performClick();
            assertEquals("Zooming level value out of range", alert());
            // After each rejection the entry field is expected to be emptied and the screen to
            // stay open.
            assertEquals("", ((EditText) input.findViewById(R.id.levelEditText)).getText().toString());
            assertFalse(input.isFinishing());
        }
        // Cancel closes the screen, and the assertion below shows the level is unchanged.
        input.findViewById(R.id.cancelLevelButton).performClick();
        assertTrue(input.isFinishing());
        assertEquals(3, MapManager.getInstance().getLevel());
        goToLevel(map, "5");
        assertEquals(5, MapManager.getInstance().getLevel());
        assertNotNull(find(map, "Level 5"));
        assertTrue(showsCentreTile());
    }

    @Test
    public void backSavesLevelAndPositionForTheNextStart() throws Exception {
        SDMapActivity map = launch();
        goToLevel(map, "6");
        // The drag at level 6 moves the centre away from wherever the level jump left it, so the
        // saved place is not a default.
        touch(map, MotionEvent.ACTION_DOWN, 200, 200, 0);
        touch(map, MotionEvent.ACTION_MOVE, 150, 180, 20);
        touch(map, MotionEvent.ACTION_MOVE, 100, 160, 40);
        touch(map, MotionEvent.ACTION_UP, 100, 160, 60);
        waitForTiles(map);
        // The place is compared in degrees with a 1e-4 tolerance, so small rounding between saving
        // and restoring does not fail the test.
        double[] place = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX(),
                MapManager.getInstance().getCentreY(), 6);
        map.onBackPressed();
        assertTrue(map.isFinishing());
        // The second launch follows newProcess, so the level and place it shows are expected to
        // come from what going back stored.
        newProcess();
        SDMapActivity next = launch();
        assertEquals(6, MapManager.getInstance().getLevel());
        assertNotNull(find(next, "Level 6"));
        double[] centre = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX(),
                MapManager.getInstance().getCentreY(), 6);
        assertEquals(place[0], centre[0], 1e-4);
        assertEquals(place[1], centre[1], 1e-4);
    }

    @Test
    public void backTurnsGpsOffAndEndsTheConnectionCheck() throws Exception {
        SDMapActivity map = launch();
        ShadowLocationManager locations = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        chooseOption(map, R.id.myLocationMenuItem);
        // Choosing the menu item is expected to register at least one listener with the location
        // manager.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        map.onBackPressed();
        close(map);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // The wait ends only when no SDMapActivity is reported running.
        waitFor("the connection check to end", () -> !running(SDMapActivity.class));
    }

    /**
     * Builds a GPS fix with 10 m accuracy stamped with the current time. The network fixes in a
     * later test are timed relative to that stamp.
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationButtonCentresTheMapOnTheFixAndTheMenuTurnsGpsOff() throws Exception {
        SDMapActivity map = launch();
        int height = map.getWindow().getDecorView().getHeight();
        ShadowLocationManager locations = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        // x = 320 - 56 - 10 = 254 hits the location button. The menu title switching to "Turn off
        // GPS" shows the tap turned GPS on.
        tap(map, 320 - 56 - 10, height - 10);
        assertEquals("Turn off GPS", optionsMenu(map).findItem(R.id.myLocationMenuItem).getTitle().toString());
        assertNotNull(find(map, "Retrieving Location ..."));
        locations.simulateLocation(fix(144.9665, -37.8150));
        waitForTiles(map);
        float[] fix = PointUtilities.longlatToPixel(144.9665, -37.8150, MapManager.getInstance().getLevel());
        assertEquals(fix[0], MapManager.getInstance().getCentreX(), 0.01);
        assertEquals(fix[1], MapManager.getInstance().getCentreY(), 0.01);
        // The centre button drawable is expected to be hidden once the map is centred on the fix.
        assertNull(showing(map, R.drawable.centre));
        // Pixel (160, 235) is the point the pinch helpers treat as the screen centre. Blue
        // exceeding red by over 80 there is taken as the fix marker.
        int marker = picture(mapView(map)).getPixel(160, 235);
        assertTrue(Color.blue(marker) > Color.red(marker) + 80);
        chooseOption(map, R.id.myLocationMenuItem);
        assertEquals("Turn on GPS", optionsMenu(map).findItem(R.id.myLocationMenuItem).getTitle().toString());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aNetworkFixReplacesAGpsFixOnlyWhenFiveMinutesNewer() throws Exception {
        SDMapActivity map = launch();
        ShadowLocationManager locations = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        chooseOption(map, R.id.myLocationMenuItem);
        Location gps = fix(144.9665, -37.8150);
        locations.simulateLocation(gps);
        idle();
        // The network fixes are 1 and 6 minutes newer than the GPS fix, with longitudes offset by
        // 0.001 and 0.006, so each can be told apart.
        for (long minutes : new long[] { 1, 6 }) {
            Location network = fix(151.2069, -33.8731);
            network.setProvider(LocationManager.NETWORK_PROVIDER);
            network.setLongitude(151.2069 + minutes / 1000.0);
            network.setTime(gps.getTime() + minutes * 60000);
            locations.simulateLocation(network);
            idle();
        }
        float[] first = PointUtilities.longlatToPixel(144.9665, -37.8150, 3);
        float[] later = PointUtilities.longlatToPixel(151.2069 + 0.006, -33.8731, 3);
        assertEquals(later[0], MapManager.getInstance().getCentreX(), 0.01);
        // The two places lie over 100 px apart at level 3, so the centre match above cannot come
        // from the GPS fix.
        assertTrue(Math.abs(first[0] - later[0]) > 100);
        // The 1e-9 tolerance separates the 6-minute fix's +0.006 from the 1-minute fix's +0.001,
        // showing the 1-minute fix did not replace the GPS fix.
        assertEquals(151.2069 + 0.006, mapView(map).getGpsLongLat()[0], 1e-9);
    }

    @Test
    public void aFixOutsideAustraliaTurnsGpsOffWithAnAlert() throws Exception {
        SDMapActivity map = launch();
        ShadowLocationManager locations = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        chooseOption(map, R.id.myLocationMenuItem);
        float centreX = MapManager.getInstance().getCentreX();
        locations.simulateLocation(fix(174.7762, -41.2865));
        idle();
        assertTrue(alert().startsWith("This feature won't work outside Australian territory."));
        assertEquals("Turn on GPS", optionsMenu(map).findItem(R.id.myLocationMenuItem).getTitle().toString());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // The rejected fix must leave the map centre where it was.
        assertEquals(centreX, MapManager.getInstance().getCentreX(), 0.01);
    }

    @Test
    public void losingTheNetworkShowsOneAlert() throws Exception {
        SDMapActivity map = launch();
        // With no active network info the connectivity manager reports no connection.
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitFor("the offline alert", () -> "No Internet Connection".equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The test waits 3.5 s of wall time after dismissing the alert, and no alert showing
        // afterwards means none was raised again in that span.
        long next = System.currentTimeMillis() + 3500;
        waitFor("the next check", () -> System.currentTimeMillis() > next);
        assertNull(alert());
    }

    @Test
    public void aboutShowsItsPage() throws Exception {
        SDMapActivity map = launch();
        chooseOption(map, R.id.aboutMenuItem);
        AboutActivity about = opened(map, AboutActivity.class);
        WebView page = (WebView) about.findViewById(R.id.aboutWebView);
        // The About page is loaded from data rather than a URL, so the shadow's last loaded data
        // holds its text.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("About Aus Map (Australia)"));
    }

    @Test
    public void referAndSendLocationOfferAChooserWithTheText() throws Exception {
        SDMapActivity map = launch();
        chooseOption(map, R.id.referToAFriendMenuItem);
        // getNextStartedActivity takes the started intent off the shadow's queue, so the next call
        // sees the later share.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent refer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.mapsite.example/sd3/mobile", refer.getStringExtra(Intent.EXTRA_TEXT));
        chooseOption(map, R.id.sendLocationMenuItem);
        Intent send = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is built from the centre at level 3, with Java's default
        // double-to-text form for the coordinates.
        double[] centre = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX(),
                MapManager.getInstance().getCentreY(), 3);
        assertEquals("http://mapsite.example/sd3/mobile/?x=" + centre[0] + "&y=" + centre[1] + "&l=3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
