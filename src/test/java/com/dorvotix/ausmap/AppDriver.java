package com.dorvotix.ausmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.manager.BookmarkManager;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.manager.RoutingManager;
import com.dorvotix.ausmap.manager.SVManager;
import com.dorvotix.ausmap.manager.SearchAmenityManager;
import com.dorvotix.ausmap.manager.SearchManager;
import com.dorvotix.ausmap.manager.SettingManager;
import com.dorvotix.ausmap.manager.ViewedResultManager;
import com.dorvotix.ausmap.model.MapImage;
import com.dorvotix.ausmap.view.MapView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import services.StubServer;

/**
 * Drives the app on its host as a user would: it starts the app from the launcher intent, with
 * the stand-in services of stubs/ serving, and taps, types, opens menus and goes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {

    private static final Class<?>[] SINGLETONS = { MapManager.class, SettingManager.class, ViewedResultManager.class,
            BookmarkManager.class, SearchManager.class, SearchAmenityManager.class, RoutingManager.class, SVManager.class,
            LayerManager.class };

    private static final String PROXY_PORT = System.getProperty("http.proxyPort");

    /** What was thrown on any thread and not caught: on Android it ends the app. */
    private static final List<Throwable> CRASHES = new ArrayList<Throwable>();

    @Before
    public void startServices() throws Exception {
        System.setProperty("http.proxyPort", PROXY_PORT);
        StubServer.start();
        newProcess();
        CRASHES.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> CRASHES.add(crash));
    }

    /** Takes the services out of reach, as a network that drops every connection does. */
    static void servicesDown() {
        System.setProperty("http.proxyPort", "1");
    }

    /** Leaves the activities of the test, so that threads they started show nothing over the next test; the app did not crash. */
    @After
    public void leave() {
        for (Activity activity : new ArrayList<Activity>(STARTED.keySet())) {
            activity.finish();
            close(activity);
        }
        assertEquals("uncaught exceptions", "[]", CRASHES.toString());
    }

    private static final Map<Activity, ActivityController<?>> STARTED = new LinkedHashMap<Activity, ActivityController<?>>();

    /** Ends a finished activity as Android does: it is paused, stopped and destroyed. */
    static void close(Activity activity) {
        STARTED.remove(activity).pause().stop().destroy();
    }

    /** Whether any thread still runs code of the class's inner classes, such as the runnables of the threads it starts. */
    static boolean running(Class<?> owner) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(owner.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the app's singletons, as a new process of the app starts without them. */
    static void newProcess() throws Exception {
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Starts the app from the manifest's MAIN/LAUNCHER intent and waits until its tiles are loaded. */
    static SDMapActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        SDMapActivity map = (SDMapActivity) controller.get();
        STARTED.put(map, controller);
        waitForTiles(map);
        return map;
    }

    /** Waits until the map shows no "Loading..." label and holds tiles of its level only. */
    static void waitForTiles(SDMapActivity map) {
        waitFor("tiles", () -> {
            TextView loading = (TextView) find(map, "Loading...");
            List<MapImage> tiles = new ArrayList<MapImage>(MapManager.getInstance().getToDrawImages());
            return loading != null && loading.getVisibility() != View.VISIBLE && !tiles.isEmpty()
                    && tiles.stream().allMatch(tile -> tile.getLevel() == MapManager.getInstance().getLevel());
        });
    }

    /** Runs what the main thread has been handed until the condition holds, as the app's own threads work. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, brought up as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.put(controller.get(), controller);
        return controller.get();
    }

    /** Hands a finished activity's result back to the activity that started it, then ends the finished one. */
    static void returnTo(Activity parent, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        focus(parent);
        close(finished);
    }

    /** Gives the window focus back to the activity, as the window manager does when a menu, dialog or activity over it closes. */
    static void focus(Activity activity) {
        if (shadowOf(activity).peekNextStartedActivity() == null) {
            activity.onWindowFocusChanged(true);
        }
        idle();
    }

    /** The options menu as the activity prepares it when the user opens it. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu and taps the item. */
    static void chooseOption(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        assertNotNull("the menu offers item " + itemId, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        focus(activity);
    }

    /** The item titled so in the context menu on screen. */
    static MenuItem contextItem(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        return (MenuItem) menu.getListView().getAdapter().getItem(contextPosition(menu, title));
    }

    private static int contextPosition(AlertDialog menu, String title) {
        assertNotNull("a context menu shows", menu);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    /** Taps the item titled so in the activity's context menu on screen. */
    static void chooseContext(Activity activity, String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(contextPosition(menu, title));
        focus(activity);
    }

    /** A long press on the map at a point: the finger goes down there and the map's context menu opens. */
    static void longPress(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        mapView(activity).performLongClick();
        touch(activity, MotionEvent.ACTION_CANCEL, x, y, 500);
        idle();
    }

    /** The message of the alert on screen, or null when none shows. */
    static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
    }

    /** Touches the screen of the activity at a point: the action, then the time from now in ms. */
    static void touch(Activity activity, int action, float x, float y, long time) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + time, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap: down and up at one point. */
    static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity, MotionEvent.ACTION_UP, x, y, 50);
        idle();
    }

    /** The shown view whose text is the given one, or null. */
    static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** The image view on screen that shows the drawable, or null. */
    static ImageView showing(Activity activity, int drawable) {
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), drawable);
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof ImageView && view.getVisibility() == View.VISIBLE
                    && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().sameAs(expected)) {
                return (ImageView) view;
            }
        }
        return null;
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** What the view draws, as a bitmap. */
    static Bitmap picture(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** How many pixels of that colour the view draws, give or take the rounding of a 16-bit bitmap. */
    static int count(View view, int colour) {
        Bitmap picture = picture(view);
        int count = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                int pixel = picture.getPixel(x, y);
                count += Math.abs(Color.red(pixel) - Color.red(colour)) < 8 && Math.abs(Color.green(pixel) - Color.green(colour)) < 8
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 8 ? 1 : 0;
            }
        }
        return count;
    }

    /** The map view of the map screen. */
    static MapView mapView(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof MapView) {
                return (MapView) view;
            }
        }
        throw new AssertionError("No map on screen");
    }

    /** The texts the screen shows, in view order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
