package com.dorvotix.ausmap;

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

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StreetViewTest extends AppDriver {

    private static final int ARROW = Color.YELLOW;

    /** The colour the street view shows most: the photo's own, lighter while only thumbnails show. */
    private static int mostShown(View view) {
        Bitmap picture = picture(view);
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int x = 0; x < picture.getWidth(); x += 2) {
            for (int y = 0; y < picture.getHeight(); y += 2) {
                counts.merge(picture.getPixel(x, y), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    private static int brightness(int colour) {
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    /** Waits until the street view shows other full images: after the thumbnails, its colour darkens and settles. */
    private static int waitForImages(View view, int shownBefore) {
        int[] last = { 0 };
        waitFor("the street view images", () -> {
            int colour = mostShown(view);
            boolean settled = colour == last[0] && colour != shownBefore && brightness(colour) < 3 * 210;
            last[0] = colour;
            return settled && count(view, ARROW) > 0;
        });
        return last[0];
    }

    /** The middle of the first arrow drawn on the street view. */
    private static int[] arrow(View view) {
        Bitmap picture = picture(view);
        int x0 = -1;
        int y0 = -1;
        long sumX = 0;
        long sumY = 0;
        int n = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) == ARROW && (x0 < 0 || Math.abs(x - x0) < 40 && Math.abs(y - y0) < 40)) {
                    x0 = x0 < 0 ? x : x0;
                    y0 = y0 < 0 ? y : y0;
                    sumX += x;
                    sumY += y;
                    n++;
                }
            }
        }
        return new int[] { (int) (sumX / n), (int) (sumY / n) };
    }

    private static void press(View view, int action, float x, float y) {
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
        for (int x = 0; x < 200; x += 10) {
            assertEquals(before.getPixel(x, 30), after.getPixel(x + 60, 30));
        }

        int[] arrow = arrow(view);
        press(view, MotionEvent.ACTION_DOWN, arrow[0], arrow[1]);
        press(view, MotionEvent.ACTION_UP, arrow[0], arrow[1]);
        waitForImages(view, first);

        int height = view.getHeight();
        int zoomIn = picture(view).getPixel(56 + 10, height - 24);
        assertTrue(Color.blue(zoomIn) > Color.red(zoomIn) + 50);
        press(view, MotionEvent.ACTION_DOWN, 56 + 10, height - 24);
        press(view, MotionEvent.ACTION_UP, 56 + 10, height - 24);
        waitFor("level 2", () -> SVManager.getInstance().getLevel() == 2
                && Color.red(picture(view).getPixel(56 + 10, height - 24)) > 190);
        waitFor("level 2's images", () -> brightness(mostShown(view)) < 3 * 210 && count(view, ARROW) == 0);
        press(view, MotionEvent.ACTION_DOWN, 10, height - 24);
        press(view, MotionEvent.ACTION_UP, 10, height - 24);
        waitFor("level 1 with its arrows", () -> SVManager.getInstance().getLevel() == 1 && count(view, ARROW) > 0);
    }
}
