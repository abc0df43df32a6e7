/*
 * Drives the street view opened from the map's menu by dispatching single-pointer touch events to
 * its window's decor view. It judges the result mostly by pictures of that view, read through a
 * few colour helpers, with SVManager's level and running threads checked as well. mostShown finds
 * the dominant colour, middle finds where a colour's shape sits, and brightness compares colours
 * with fixed thresholds. waitForImages joins these: it polls until the photo's colour settles and
 * differs from the node shown before, so each test can tell when a new node has loaded.
 */
package com.dorvotix.ausmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.activity.SVActivity;
import com.dorvotix.ausmap.manager.SVManager;
import com.dorvotix.ausmap.view.SVView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StreetViewTest extends AppDriver {

    /**
     * middle keeps only pixels exactly equal to this colour, so edge pixels of another shade are
     * left out.
     */
    private static final int ARROW = Color.YELLOW;
    /** The brown of the door's picture, as the street view's 16-bit drawing keeps it. */
    private static final int DOOR = Color.rgb(0x7b, 0x45, 0x10);

    /** The colour the street view shows most: the photo's own, lighter while only thumbnails show. */
    private static int mostShown(View view) {
        // Only every second column and row is read, a quarter of the pixels; for a 320 by 480 view
        // that is 38400 samples.
        Bitmap picture = picture(view);
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int x = 0; x < picture.getWidth(); x += 2) {
            for (int y = 0; y < picture.getHeight(); y += 2) {
                counts.merge(picture.getPixel(x, y), 1, Integer::sum);
            }
        }
        // On a tie the winner depends on HashMap order, and a picture with no pixels makes get()
        // throw NoSuchElementException.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    private static int brightness(int colour) {
        // Ranges from 0 to 765, so a limit of 3 * 210 means an average channel under 210.
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    /** Waits until the street view shows other full images: after the thumbnails, its colour darkens and settles. */
    private static int waitForImages(View view, int shownBefore) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the colour of the previous poll.
        int[] last = { 0 };
        waitFor("the street view images", () -> {
            int colour = mostShown(view);
            // Settling needs two polls in a row to agree, so a colour that is still changing
            // between two loads does not pass.
            boolean settled = colour == last[0] && colour != shownBefore && brightness(colour) < 3 * 210;
            last[0] = colour;
            return settled && count(view, ARROW) > 0;
        });
        // The settled colour is returned so that a later call can pass it as shownBefore and wait
        // for another node's photo.
        return last[0];
    }

    /** The middle of the first shape of that colour drawn on the street view, such as an arrow. */
    private static int[] middle(View view, int colour) {
        Bitmap picture = picture(view);
        // x0, y0 hold the first matching pixel in row-major order; later pixels count only within
        // 39 px of it on both axes, so a second arrow further off is ignored.
        int x0 = -1;
        int y0 = -1;
        long sumX = 0;
        long sumY = 0;
        int n = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) == colour && (x0 < 0 || Math.abs(x - x0) < 40 && Math.abs(y - y0) < 40)) {
                    x0 = x0 < 0 ? x : x0;
                    y0 = y0 < 0 ? y : y0;
                    sumX += x;
                    sumY += y;
                    n++;
                }
            }
        }
        // If the colour is absent n stays 0 and the long division throws ArithmeticException;
        // otherwise the mean is truncated, e.g. x of 10, 11, 12, 13 gives 46 / 4 = 11.
        return new int[] { (int) (sumX / n), (int) (sumY / n) };
    }

    private static void press(View view, int action, float x, float y) {
        // The event is taken from MotionEvent's pool with down and event times of 0, so it is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void streetViewLoadsPansFollowsArrowsAndZooms() throws Exception {
        SDMapActivity map = launch();
        chooseOption(map, R.id.streetViewMenuItem);
        SVActivity streetView = opened(map, SVActivity.class);
        View view = streetView.getWindow().getDecorView();
        int first = waitForImages(view, 0);

        Bitmap before = picture(view);
        press(view, MotionEvent.ACTION_DOWN, 100, 200);
        press(view, MotionEvent.ACTION_MOVE, 130, 200);
        press(view, MotionEvent.ACTION_MOVE, 160, 200);
        press(view, MotionEvent.ACTION_UP, 160, 200);
        idle();
        Bitmap after = picture(view);
        // The drag moved 60 px to the right, so the pixel at x in row 30 before must appear at x +
        // 60 after, checked every 10 px up to x = 190.
        for (int x = 0; x < 200; x += 10) {
            assertEquals(before.getPixel(x, 30), after.getPixel(x + 60, 30));
        }

        int[] arrow = middle(view, ARROW);
        press(view, MotionEvent.ACTION_DOWN, arrow[0], arrow[1]);
        press(view, MotionEvent.ACTION_UP, arrow[0], arrow[1]);
        // Passing first makes the wait end only on a dominant colour other than the starting
        // node's.
        waitForImages(view, first);

        int height = view.getHeight();
        // The point 66, height - 24 must be blue-dominant before the tap and have red above 190
        // once level 2 is reached.
        int zoomIn = picture(view).getPixel(56 + 10, height - 24);
        assertTrue(Color.blue(zoomIn) > Color.red(zoomIn) + 50);
        press(view, MotionEvent.ACTION_DOWN, 56 + 10, height - 24);
        press(view, MotionEvent.ACTION_UP, 56 + 10, height - 24);
        waitFor("level 2", () -> SVManager.getInstance().getLevel() == 2
                && Color.red(picture(view).getPixel(56 + 10, height - 24)) > 190);
        // At level 2 the arrows are gone, and they return after the tap at 10, height - 24 brings
        // the level back to 1.
        waitFor("level 2's images", () -> brightness(mostShown(view)) < 3 * 210 && count(view, ARROW) == 0);
        press(view, MotionEvent.ACTION_DOWN, 10, height - 24);
        press(view, MotionEvent.ACTION_UP, 10, height - 24);
        waitFor("level 1 with its arrows", () -> SVManager.getInstance().getLevel() == 1 && count(view, ARROW) > 0);
    }

    /** A finger down at a point of the street view, moved by dx, dy in four steps, and lifted while moving on. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        press(view, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            press(view, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4);
        }
        // Lifting at 5/4 of the move keeps the finger moving on release; for dx = -150 the points
        // are -37.5, -75, -112.5, -150, then -187.5 on lift.
        press(view, MotionEvent.ACTION_UP, x + dx * 5 / 4, y + dy * 5 / 4);
        idle();
    }

    @Test
    public void afterDragsPastItsEndsTheViewStillLoadsTheImagesOfWhatItShows() throws Exception {
        SDMapActivity map = launch();
        // Zoomed in on an earlier visit: the level stays for the next street view.
        SVManager.getInstance().increaseLevel();
        chooseOption(map, R.id.streetViewMenuItem);
        View view = opened(map, SVActivity.class).getWindow().getDecorView();
        waitFor("level 2's images", () -> showsImagesOnly(view));
        // Two upward drags, then six and later ten leftward drags of 150 px each, push the view
        // well past its edges; each wait checks that full images still fill what is shown.
        for (int step = 0; step < 2; step++) {
            drag(view, 160, 450, 0, -400);
        }
        for (int step = 0; step < 6; step++) {
            drag(view, 300, 200, -150, 0);
        }
        waitFor("the images of the column on the right", () -> showsImagesOnly(view));
        for (int step = 0; step < 10; step++) {
            drag(view, 300, 200, -150, 0);
        }
        for (int step = 0; step < 3; step++) {
            drag(view, 160, 100, 0, 100);
        }
        waitFor("the images of the rows above", () -> showsImagesOnly(view));
    }

    /** Whether the street view at level 2 shows its images, with no part of a lighter thumbnail, above its zoom buttons. */
    private static boolean showsImagesOnly(View view) {
        Bitmap picture = picture(view);
        for (int x = 0; x < picture.getWidth(); x += 8) {
            // The bottom 60 px are skipped because the zoom buttons are drawn there; any sample
            // with a channel sum above 600 counts as a lighter thumbnail.
            for (int y = 0; y < picture.getHeight() - 60; y += 8) {
                if (brightness(picture.getPixel(x, y)) > 3 * 200) {
                    return false;
                }
            }
        }
        // A mostly black view means nothing loaded, which is not accepted as showing images.
        return mostShown(view) != Color.BLACK;
    }

    @Test
    public void aDragAgainstTheBottomOfTheImageLeavesTheDoorOnIt() throws Exception {
        SDMapActivity map = launch();
        chooseOption(map, R.id.streetViewMenuItem);
        View view = opened(map, SVActivity.class).getWindow().getDecorView();
        waitForImages(view, 0);
        int[] door = middle(view, DOOR);
        drag(view, 100, 300, 0, -100);
        // After an upward drag at the bottom of the image the door's centroid must be exactly
        // where it was.
        assertArrayEquals(door, middle(view, DOOR));
    }

    @Test
    public void anArrowTappedOfflineLeavesTheViewStanding() throws Exception {
        SDMapActivity map = launch();
        chooseOption(map, R.id.streetViewMenuItem);
        View view = opened(map, SVActivity.class).getWindow().getDecorView();
        waitForImages(view, 0);
        // The services stop only after the first node has loaded, so the arrow tap is the load
        // that fails.
        servicesDown();
        int[] arrow = middle(view, ARROW);
        press(view, MotionEvent.ACTION_DOWN, arrow[0], arrow[1]);
        press(view, MotionEvent.ACTION_UP, arrow[0], arrow[1]);
        // A failed load must leave the view black with the arrows still drawn.
        waitFor("the failed load", () -> mostShown(view) == Color.BLACK && count(view, ARROW) > 0);
    }

    @Test
    public void withoutTheServiceNothingShowsAndLeavingEndsItsThreads() throws Exception {
        SDMapActivity map = launch();
        // With the services down before opening, the test checks only that leaving the street view
        // lets every SVView thread end.
        servicesDown();
        chooseOption(map, R.id.streetViewMenuItem);
        SVActivity streetView = opened(map, SVActivity.class);
        streetView.onBackPressed();
        close(streetView);
        waitFor("its threads to end", () -> !running(SVView.class));
    }
}
