/*
 * Hosts the full-screen map. It builds an absolute layout that holds the map view and its overlay
 * controls, then passes menu, touch and activity-result events to the shared map, routing, search,
 * layer and setting managers, and shows dialogs for their outcomes. UI work that can arrive from
 * other threads is posted through one handler created in onCreate: the loading and location
 * labels, routing failures and search results. A background thread checks connectivity every three
 * seconds. Other screens are started with one of three request codes, which onActivityResult uses
 * to move the map, show a bubble or start routing. onDestroy stops the polling thread, the map
 * view's location updates and two manager listeners.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotix.ausmap.iface.RoutingListener;
import com.dorvotix.ausmap.iface.SearchListener;
import com.dorvotix.ausmap.manager.BookmarkManager;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.manager.RoutingManager;
import com.dorvotix.ausmap.manager.SearchManager;
import com.dorvotix.ausmap.manager.SettingManager;
import com.dorvotix.ausmap.manager.ViewedResultManager;
import com.dorvotix.ausmap.model.SearchResult;
import com.dorvotix.ausmap.util.PointUtilities;
import com.dorvotix.ausmap.view.MapView;

import org.json.JSONObject;

/**
 * The main activity of AusMap
 */
public class SDMapActivity extends Activity implements RoutingListener, SearchListener {

    /**
     * Request code for the search-by-location screen. onActivityResult reads a "result" bundle
     * under it and moves the map to the found address at level 13.
     */
    public static final int SEARCH_REQUEST_CODE = 1;

    /**
     * Request code for the routing direction screen, used by the options menu and by both
     * direction context items. Its result carries origin and destination strings in
     * "routingBundle".
     */
    public static final int ROUTING_REQUEST_CODE = 2;

    /**
     * Request code for the bookmark screen. Unlike a search result, its result also carries the
     * level at which to show the bookmark.
     */
    public static final int BOOKMARK_REQUEST_CODE = 3;

    /**
     * Draws the map and serves as the location, gesture and scale listener for this activity. It
     * is created once in onCreate and read by many methods here, so it must exist before any other
     * callback runs.
     */
    private MapView _mapView = null;

    /**
     * Fetched in onCreate and looked up again on demand wherever GPS is turned on. onDestroy
     * relies on it being set when it removes the map view's updates.
     */
    private LocationManager _locationManager = null;

    /**
     * Created in onCreate on the UI thread, so every runnable posted to it runs there. The
     * connectivity thread, the layout helpers and the manager callbacks all reach the UI through
     * it.
     */
    private Handler _handler = null;

    // Checks the connection until onDestroy interrupts it
    private Thread _connectivityCheckThread = null;

    /**
     * This and the other overlay buttons stay null until the first layoutComponents call creates
     * them. _checkZoomButtonsImages needs both zoom buttons to exist.
     */
    private ImageView _zoomInButton = null;

    private ImageView _zoomOutButton = null;

    private ImageView _myLocationButton = null;

    private ImageView _searchButton = null;

    /**
     * Crosshair at the map centre, shown unless GPS is on and the map is following the GPS
     * position.
     */
    private ImageView _centreIcon = null;

    // The layout of the activity
    private AbsoluteLayout _layout = null;

    /**
     * Control bitmaps are decoded once in onCreate and reused. layoutComponents also reads their
     * widths and heights to place the buttons, so they must be loaded before it runs.
     */
    private Bitmap _zoomInEnabledBitmap = null;

    private Bitmap _zoomInDisabledBitmap = null;

    private Bitmap _zoomOutEnabledBitmap = null;

    private Bitmap _zoomOutDisabledBitmap = null;

    private Bitmap _searchBitmap = null;

    private Bitmap _myLocationBitmap = null;

    private Bitmap _centrePointerBitmap = null;

    /**
     * Top-left label showing the current level, refreshed on each layoutComponents call.
     */
    private TextView _levelTextView = null;

    /**
     * This and the retrieving-location label are created on the UI thread by their layout methods
     * the first time, and after that are only moved, shown or hidden.
     */
    private TextView _loadingTextView = null;

    private TextView _retrievingLocationTextView = null;

    /**
     * One-shot flag. The search button sets it just before opening the context menu, and
     * onCreateContextMenu clears it while choosing the search menu, so the next long press gets
     * the normal menu again.
     */
    private boolean _shouldShowSearchContextMenu = false;

    /**
     * Checks the images of the zoom in and zoom out button
     */
    private void _checkZoomButtonsImages(){
        // Each button shows its disabled image at its limit. At level 1 zoom-out looks disabled,
        // at MAX_LEVEL zoom-in looks disabled, and in between both look enabled. Only the images
        // change here; the touch listeners stay attached.
        MapManager mapManager = MapManager.getInstance();
        if(mapManager.getLevel() < MapManager.MAX_LEVEL){
            this._zoomInButton.setImageBitmap(this._zoomInEnabledBitmap);
        }else{
            this._zoomInButton.setImageBitmap(this._zoomInDisabledBitmap);
        }
        if(mapManager.getLevel() > 1){
            this._zoomOutButton.setImageBitmap(this._zoomOutEnabledBitmap);
        }else{
            this._zoomOutButton.setImageBitmap(this._zoomOutDisabledBitmap);
        }
    }

    /**
     * Shows the activity to search by location module
     */
    private void _showSearchByLocation(){
        // Sends the search screen the geographic box currently visible on the display, so that
        // screen receives the bounds of the visible map.
        final MapManager mapManager = MapManager.getInstance();
        Intent searchByLocationIntent = new Intent(this, SearchByLocationActivity.class);
        int mapWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int mapHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        float centreX = mapManager.getCentreX();
        float centreY = mapManager.getCentreY();
        // The box spans half the display each way from the centre, in map pixels. With a 480 x 800
        // display and centre (10000, 20000), it runs from x 9760 to 10240 and from y 19600 to
        // 20400. The shift drops the odd pixel, so a width of 481 still gives 240 either side.
        float top = centreY - (mapHeight >> 1);
        float left = centreX - (mapWidth >> 1);
        float bottom = centreY + (mapHeight >> 1);
        float right = centreX + (mapWidth >> 1);
        // pixelToLonglat returns longitude at index 0 and latitude at index 1, as the bundle keys
        // below show. The top-left pixel supplies the top and left edges, and the bottom-right
        // pixel supplies the bottom and right edges.
        double[] topLeft = PointUtilities.pixelToLonglat(left, top, mapManager.getLevel());
        double[] bottomRight = PointUtilities.pixelToLonglat(right, bottom, mapManager.getLevel());
        Bundle bundle = new Bundle();
        bundle.putDouble("top", topLeft[1]);
        bundle.putDouble("left", topLeft[0]);
        bundle.putDouble("bottom", bottomRight[1]);
        bundle.putDouble("right", bottomRight[0]);
        searchByLocationIntent.putExtra("boundary", bundle);
        // The chosen result comes back through the SEARCH_REQUEST_CODE branch of onActivityResult.
        this.startActivityForResult(searchByLocationIntent, SEARCH_REQUEST_CODE);
    }

    /**
     * Shows the activity to search by map reference module
     */
    private void _showSearchByMapReference(){
        Intent searchByMapReferenceIntent = new Intent(this, SearchByMapReferenceActivity.class);
        // Started without a request code, so nothing comes back to onActivityResult from this
        // screen.
        this.startActivity(searchByMapReferenceIntent);
    }

    /**
     * Finds my location
     */
    private void _findMyLocation(){
        // The manager may not have been fetched yet, so it is looked up on demand.
        if(this._locationManager == null){
            this._locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        // Listeners are registered only while GPS is off, so repeat taps don't register the map
        // view again. Both providers feed the same listener, and a minimum time and distance of
        // zero ask for every update.
        if(!this._mapView.isGpsActivated()){
            this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this._mapView);
            this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this._mapView);
            // The overlay is laid out again at the map view's current size, before the GPS flags
            // below change.
            this.layoutComponents(this._mapView.getWidth(), this._mapView.getHeight());
        }
        // Whether GPS was already on or not, the map is set to follow and centre on the GPS
        // position, and postInvalidate asks for a redraw from any thread.
        this._mapView.setCentreGps(true);
        this._mapView.setGpsActivated(true);
        this._mapView.postInvalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Initialise all necessary managers
        SettingManager.initialise(this);
        ViewedResultManager.initialise(this);
        BookmarkManager.initialise(this);

        // A handler built with no looper binds to the looper of the creating thread, which here is
        // the UI thread. It is created only if absent.
        if(this._handler == null){
            this._handler = new Handler();
        }
        // requestWindowFeature must run before setContentView, as Android requires. The fullscreen
        // flag hides the status bar for the map.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // All control bitmaps are decoded here once from resources and kept for the activity's
        // lifetime.
        this._centrePointerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.centre);
        this._zoomInEnabledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_in_enabled);
        this._zoomInDisabledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_in_disabled);
        this._zoomOutEnabledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_out_enabled);
        this._zoomOutDisabledBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_out_disabled);
        this._searchBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.search);
        this._myLocationBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.location);

        // An AbsoluteLayout lets layoutComponents place each overlay at exact pixel positions over
        // the full-screen map. Keeping the screen on applies while this layout is shown.
        this._layout = new AbsoluteLayout(this);
        this._layout.setKeepScreenOn(true);
        this._layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        this._mapView = new MapView(this);
        this._mapView.setDrawingCacheEnabled(true);
        this._mapView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Both detectors are built with the map view as their listener, so gesture and pinch
        // callbacks go to the map view itself.
        this._mapView.setGestureDetector(new GestureDetector(this, this._mapView));
        this._mapView.setScaleGestureDetector(new ScaleGestureDetector(this, this._mapView));
        // The map is added first, so every overlay that layoutComponents adds later draws on top
        // of it.
        this._layout.addView(this._mapView);

        this.setContentView(this._layout);

        // Register the map view so that it will need for a context menu
        this.registerForContextMenu(this._mapView);

        // Register listener for routing module
        RoutingManager routingManager = RoutingManager.getInstance();
        // Paired with removeRoutingListener in onDestroy, so the routing manager stops calling
        // back into a destroyed activity.
        routingManager.addRoutingListener(this);

        // Try to retrieve the location manager
        if(this._locationManager == null){
            this._locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }

        // Alerts once per loss of connection. _internetActive starts true, so the first check
        // without a connected network shows the dialog and sets the flag false. Further failed
        // checks stay silent until a connected check sets it true again, after which the next loss
        // alerts again.
        this._connectivityCheckThread = new Thread(new Runnable(){
            private boolean _internetActive = true;

            public void run(){
                Looper.prepare();
                while(true){
                    ConnectivityManager conManager = (ConnectivityManager)
                        SDMapActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A missing active network and a network that is present but not connected
                    // both count as offline.
                    if((conManager.getActiveNetworkInfo() == null) || !(conManager.getActiveNetworkInfo().isConnected())){
                        if(this._internetActive){
                            this._internetActive = false;
                            // The dialog must be built on the UI thread, so it is posted to the
                            // handler. isFinishing prevents a dialog from opening on a window that
                            // is closing.
                            SDMapActivity.this._handler.post(new Runnable(){
                                public void run(){
                                    if(!SDMapActivity.this.isFinishing()){
                                        AlertDialog alert = new AlertDialog.Builder(SDMapActivity.this).create();
                                        alert.setTitle(R.string.appName);
                                        alert.setMessage("No Internet Connection");
                                        alert.show();
                                    }
                                }
                            });
                        }
                    }else if(!this._internetActive){
                        this._internetActive = true;
                    }
                    try{
                        // The connection is checked every 3000 ms until onDestroy interrupts the
                        // thread, which ends it.
                        Thread.sleep(3000);
                    }catch(InterruptedException e){
                        // Returning on interrupt is the thread's only exit. If the interrupt
                        // arrives outside sleep, the interrupt flag stays set and the next sleep
                        // throws at once, so the thread still ends within one pass.
                        return;
                    }
                }
            }
        });
        this._connectivityCheckThread.start();
    }

    @Override
    protected void onDestroy(){
        // Nothing may go on holding or calling the finished activity: the connection check ends,
        // GPS stops and the managers let go of the activity and its map view.
        this._connectivityCheckThread.interrupt();
        // removeUpdates drops the map view from every provider it was registered with, GPS and
        // network alike.
        this._locationManager.removeUpdates(this._mapView);
        RoutingManager.getInstance().removeRoutingListener(this);
        MapManager.getInstance().removeMapDownloadedListener(this._mapView);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // Do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Whenever focus returns, for example when a dialog or another screen closes, the amenity
        // bubble is hidden.
        if(hasFocus){
            this._mapView.hideAmenityBubble();
        }
    }

    @Override
    public void onBackPressed(){
        // Record the longitude, latitude and level for the next open of the application
        MapManager mapManager = MapManager.getInstance();
        // The map centre is kept in map pixels at the current level, so it is converted back to
        // longitude and latitude before saving. This runs only on the back key, not on other ways
        // the activity can end.
        double[] lastLongLat = PointUtilities.pixelToLonglat(mapManager.getCentreX(), mapManager.getCentreY(),
            mapManager.getLevel());
        SettingManager settingManager = SettingManager.getInstance();
        settingManager.setLastLevel(mapManager.getLevel());
        settingManager.setLastLongitude(lastLongLat[0]);
        settingManager.setLastLatitude(lastLongLat[1]);
        // Saving happens before super.onBackPressed, which by default finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Each branch acts only for RESULT_OK with data present. A cancelled screen leaves the map
        // as it was.
        if(requestCode == SDMapActivity.SEARCH_REQUEST_CODE){
            if((resultCode == RESULT_OK) && (data != null)){
                Bundle bundle = data.getExtras().getBundle("result");
                int svId = bundle.getInt("svId");
                String address = bundle.getString("address");
                double longitude = bundle.getDouble("bubbleLongitude");
                double latitude = bundle.getDouble("bubbleLatitude");

                // GPS tracking and centring are switched off first, so the map stays on the found
                // place instead of following the device. The bubble is shown and the map moves to
                // level 13, whatever the current level.
                this._mapView.setGpsActivated(false);
                this._mapView.setCentreGps(false);
                this._mapView.setSvId(svId);
                this._mapView.showBubble(address, longitude, latitude);
                MapManager mapManager = MapManager.getInstance();
                mapManager.goToPosition(longitude, latitude, 13);
            }
        }else if(requestCode == SDMapActivity.ROUTING_REQUEST_CODE){
            if((resultCode == RESULT_OK) && (data != null)){
                boolean canContinueRouting = true;
                Bundle bundle = data.getExtras().getBundle("routingBundle");
                final String origin = bundle.getString("origin");
                final String destination = bundle.getString("destination");
                // When either end is "My Location", compared without regard to case, routing waits
                // for a device position. Otherwise both strings go to the routing manager at once.
                if(origin.equalsIgnoreCase("My Location") || destination.equalsIgnoreCase("My Location")){
                    LocationListener listener = new LocationListener(){

                        public void onLocationChanged(Location location){
                            // The listener removes itself on the first position from either
                            // provider, so each result leads to a single route request.
                            SDMapActivity.this._locationManager.removeUpdates(this);
                            String theOrigin = origin;
                            String theDestination = destination;
                            // The origin is checked first, so if both ends are "My Location" only
                            // the origin becomes coordinates and the destination is passed on as
                            // text. The string puts latitude first: a position at latitude -33.87
                            // and longitude 151.21 gives "-33.87,151.21", while the routing
                            // position arrays keep longitude first.
                            if(origin.equalsIgnoreCase("My Location")){
                                SDMapActivity.this._mapView.setStartRoutingPosition
                                    (new double[]{location.getLongitude(), location.getLatitude()});
                                theOrigin = String.valueOf(location.getLatitude()) + "," + location.getLongitude();
                            }else if(destination.equalsIgnoreCase("My Location")){
                                SDMapActivity.this._mapView.setEndRoutingPosition
                                    (new double[]{location.getLongitude(), location.getLatitude()});
                                theDestination = String.valueOf(location.getLatitude()) + "," + location.getLongitude();
                            }
                            RoutingManager routingManager = RoutingManager.getInstance();
                            routingManager.findDirection(theOrigin, theDestination);
                        }

                        public void onProviderDisabled(String provider){
                            // Do nothing
                        }

                        public void onProviderEnabled(String provider){
                            // Do nothing
                        }

                        public void onStatusChanged(String provider, int status, Bundle extras){
                            // Do nothing
                        }
                    };
                    // Registered with both providers, so whichever reports first supplies the
                    // position.
                    this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                    this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                    // Cleared so the direct request below is skipped; the listener sends the
                    // request instead.
                    canContinueRouting = false;
                }

                // Continue sending a request to ausmap when all locations are defined
                if(canContinueRouting){
                    RoutingManager routingManager = RoutingManager.getInstance();
                    routingManager.findDirection(origin, destination);
                }
            }
        }else if(requestCode == SDMapActivity.BOOKMARK_REQUEST_CODE){
            if((resultCode == RESULT_OK) && (data != null)){
                Bundle bundle = data.getExtras().getBundle("result");
                int svId = bundle.getInt("svId");
                int level = bundle.getInt("level");
                String address = bundle.getString("address");
                double longitude = bundle.getDouble("bubbleLongitude");
                double latitude = bundle.getDouble("bubbleLatitude");

                // Same steps as a search result, except the map goes to the level stored with the
                // bookmark.
                this._mapView.setGpsActivated(false);
                this._mapView.setCentreGps(false);
                this._mapView.setSvId(svId);
                this._mapView.showBubble(address, longitude, latitude);
                MapManager mapManager = MapManager.getInstance();
                mapManager.goToPosition(longitude, latitude, level);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        // One menu is chosen each time, in priority order. The search menu comes first when the
        // search button set its flag. Nothing is added while the map is panning. The layers menu
        // follows when the options menu asked for it, and the direction menu is the default. Both
        // flags are cleared when used, so each request shows its menu once.
        if(this._shouldShowSearchContextMenu){
            this._shouldShowSearchContextMenu = false;
            new MenuInflater(this).inflate(R.menu.search, menu);
        }else if(!this._mapView.isPanning()){
            if(!this._mapView.shouldShowLayerContextMenu()){
                new MenuInflater(this).inflate(R.menu.mapcontextmenu, menu);
                // 'Direction from my location' is the fourth item (index 3) of the
                // mapcontextmenu resource, so reordering its items changes which one gets this
                // check state.
                menu.getItem(3).setChecked(this._mapView.isUsingMyLocationAsDirectionOrigin());
                menu.setHeaderTitle("Direction");
            }else{
                this._mapView.setShouldShowLayerContextMenu(false);
                new MenuInflater(this).inflate(R.menu.layers, menu);
                LayerManager layerManager = LayerManager.getInstance();
                // Each active layer shows checked, both when both are active.
                if(layerManager.isPoiLayerActive()){
                    menu.getItem(0).setChecked(true);
                }
                if(layerManager.isBookmarkLayerActive()){
                    menu.getItem(1).setChecked(true);
                }
                menu.setHeaderTitle("Layers");
            }
        }

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        float[] point;
        // Every branch falls through to return super's result at the end.
        switch(item.getItemId()){
            // Manage the layers
            case R.id.pointOfInterestsMenuItem:
                // Layer items flip the manager's state and ask the map to redraw with the new set
                // of layers.
                LayerManager.getInstance().setPoiLayerActive(!LayerManager.getInstance().isPoiLayerActive());
                this._mapView.postInvalidate();
                break;
            case R.id.bookmarksMenuItem:
                LayerManager.getInstance().setBookmarkLayerActive
                    (!LayerManager.getInstance().isBookmarkLayerActive());
                this._mapView.postInvalidate();
                break;
            // Deal with the routing
            case R.id.directionFromHereMenuItem:
            {
                // The touch point is in map pixels at the current level. Converting it gives a
                // longitude and latitude pair, longitude first.
                point = this._mapView.getTouchPoint();
                final double[] directionFrom =
                    PointUtilities.pixelToLonglat(point[0], point[1], MapManager.getInstance().getLevel());

                this._mapView.setStartRoutingPosition(directionFrom);
                // Choosing a map point as origin turns off using my location as the origin.
                this._mapView.setUseMyLocationAsDirectionOrigin(false);

                // If a destination is already fixed, the route is requested at once by
                // coordinates. Otherwise the routing screen opens with the origin filled in, and
                // its result goes through the ROUTING_REQUEST_CODE branch of onActivityResult.
                if(this._mapView.hasFixedEndRoutingPosition()){
                    double[] directionTo = this._mapView.getEndRoutingPosition();
                    RoutingManager routingManager = RoutingManager.getInstance();
                    routingManager.findDirection(directionFrom[0], directionFrom[1], directionTo[0], directionTo[1]);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putDouble("originLongitude", directionFrom[0]);
                    bundle.putDouble("originLatitude", directionFrom[1]);
                    bundle.putBoolean("useMyLocation", this._mapView.isUsingMyLocationAsDirectionOrigin());
                    Intent routingDirectionIntent = new Intent(this, RoutingDirectionActivity.class);
                    routingDirectionIntent.putExtra("directionData", bundle);
                    this.startActivityForResult(routingDirectionIntent, SDMapActivity.ROUTING_REQUEST_CODE);
                }
                break;
            }
            case R.id.directionToHereMenuItem:
            {
                point = this._mapView.getTouchPoint();
                final double[] directionTo =
                    PointUtilities.pixelToLonglat(point[0], point[1], MapManager.getInstance().getLevel());

                // Mirrors the origin case, except the my-location flag is left unchanged and
                // passed along to the routing screen.
                this._mapView.setEndRoutingPosition(directionTo);

                if(this._mapView.hasFixedStartRoutingPosition()){
                    double[] directionFrom = this._mapView.getStartRoutingPosition();
                    RoutingManager routingManager = RoutingManager.getInstance();
                    routingManager.findDirection(directionFrom[0], directionFrom[1], directionTo[0], directionTo[1]);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putDouble("destinationLongitude", directionTo[0]);
                    bundle.putDouble("destinationLatitude", directionTo[1]);
                    bundle.putBoolean("useMyLocation", this._mapView.isUsingMyLocationAsDirectionOrigin());
                    Intent routingDirectionIntent = new Intent(this, RoutingDirectionActivity.class);
                    routingDirectionIntent.putExtra("directionData", bundle);
                    this.startActivityForResult(routingDirectionIntent, SDMapActivity.ROUTING_REQUEST_CODE);
                }
                break;
            }
            case R.id.directionFromMyLocationMenuItem:
            {
                point = this._mapView.getTouchPoint();
                // Toggles using my location as origin. When turned on with a GPS position
                // available, that position becomes the start; with no position, the start stays
                // unchanged. Turning it off also leaves the start as it was.
                this._mapView.setUseMyLocationAsDirectionOrigin(!this._mapView.isUsingMyLocationAsDirectionOrigin());
                if(this._mapView.isUsingMyLocationAsDirectionOrigin()){
                    double[] directionFrom = this._mapView.getGpsLongLat();
                    if(directionFrom != null){
                        this._mapView.setStartRoutingPosition(directionFrom);
                    }
                }
                break;
            }
            // Deal with the location detail
            case R.id.locationDetailMenuItem:
            {
                point = this._mapView.getTouchPoint();
                final double[] longlat = PointUtilities.pixelToLonglat(point[0], point[1],
                    MapManager.getInstance().getLevel());
                // The lookup runs on its own thread, so the search call doesn't run on the UI
                // thread. The activity registers as a listener before searching, and
                // searchForBookSucceeded or searchError removes it again; both post their dialogs
                // to the handler to reach the UI thread.
                new Thread(new Runnable(){
                    public void run(){
                        SearchManager searchManager = SearchManager.getInstance();
                        searchManager.addSearchListener(SDMapActivity.this);
                        searchManager.search(longlat[0], longlat[1]);
                    }
                }).start();
                break;
            }
            // Deal with the type of search
            case R.id.searchByLocationMenuItem:
                this._showSearchByLocation();
                break;
            case R.id.searchByMapReferenceMenuItem:
                this._showSearchByMapReference();
                break;
            default:
                ;
                // Do nothing
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        String myLocationText = null;
        if(this._mapView.isGpsActivated()){
            myLocationText = "Turn off GPS";
        }else{
            myLocationText = "Turn on GPS";
        }
        menu.clear();
        menu.add(Menu.NONE, R.id.layerMenuItem, 1, R.string.layerMenuItemText);
        menu.add(Menu.NONE, R.id.directionMenuItem, 2, R.string.directionMenuItemText);
        if(this._mapView.getSteps() != null){
            menu.add(Menu.NONE, R.id.routingDetailMenuItem, 3, R.string.routingDetailMenuItemText);
        }
        menu.add(Menu.NONE, R.id.clearMapMenuItem, 4, R.string.clearMapMenuItemText);
        menu.add(Menu.NONE, R.id.viewEditBookmarksMenuItem, 5, R.string.viewEditBookmarksMenuItemText);
        menu.add(Menu.NONE, R.id.searchAmenityMenuItem, 6, R.string.searchAmenityMenuItemText);
        menu.add(Menu.NONE, R.id.goToLevelMenuItem, 7, R.string.goToLevelMenuItemText);
        menu.add(Menu.NONE, R.id.streetViewMenuItem, 8, R.string.streetViewMenuItemText);
        menu.add(Menu.NONE, R.id.referToAFriendMenuItem, 9, R.string.referToAFriendMenuItemText);
        menu.add(Menu.NONE, R.id.sendLocationMenuItem, 10, R.string.sendLocationMenuItemText);
        menu.add(Menu.NONE, R.id.myLocationMenuItem, 11, myLocationText);
        menu.add(Menu.NONE, R.id.aboutMenuItem, 12, R.string.aboutMenuItemText);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.clearMapMenuItem:
                this._mapView.clearMap();
                break;
            // Toggles GPS. When it is off, both providers start feeding the map view and centring
            // on GPS is turned on; when it is on, updates stop. The flag flips after either path,
            // so it records the new state. The location button differs, because it can only turn
            // GPS on.
            case R.id.myLocationMenuItem:
                if(this._locationManager == null){
                    this._locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                }
                if(!this._mapView.isGpsActivated()){
                    this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this._mapView);
                    this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this._mapView);
                    this._mapView.setCentreGps(true);
                }else{
                    this._locationManager.removeUpdates(this._mapView);
                }
                this._mapView.setGpsActivated(!this._mapView.isGpsActivated());
                break;
            case R.id.layerMenuItem:
                // The flag is set before the map's context menu opens, so onCreateContextMenu
                // picks the layers menu.
                this._mapView.setShouldShowLayerContextMenu(true);
                this._mapView.showContextMenu();
                break;
            case R.id.directionMenuItem:
                // Opens the routing screen with no points filled in, passing only the my-location
                // setting.
                Bundle bundle = new Bundle();
                bundle.putBoolean("useMyLocation", this._mapView.isUsingMyLocationAsDirectionOrigin());
                Intent routingDirectionIntent = new Intent(this, RoutingDirectionActivity.class);
                routingDirectionIntent.putExtra("directionData", bundle);
                this.startActivityForResult(routingDirectionIntent, SDMapActivity.ROUTING_REQUEST_CODE);
                break;
            case R.id.streetViewMenuItem:
                Bundle svBundle = new Bundle();
                // A fixed street view id is sent, not one taken from the current map position.
                svBundle.putInt("svId", 647084);
                Intent svIntent = new Intent(this, SVActivity.class);
                svIntent.putExtra("svData", svBundle);
                this.startActivity(svIntent);
                break;
            case R.id.viewEditBookmarksMenuItem:
                Intent manageFavouritesIntent = new Intent(this, ViewEditBookmarkActivity.class);
                this.startActivityForResult(manageFavouritesIntent, SDMapActivity.BOOKMARK_REQUEST_CODE);
                break;
            case R.id.goToLevelMenuItem:
                Intent goToLevelIntent = new Intent(this, InputLevelActivity.class);
                this.startActivity(goToLevelIntent);
                break;
            case R.id.routingDetailMenuItem:
                Bundle routingBundle = new Bundle();
                // Uses the same bundle keys as routingSucceeded, so the detail screen reads a
                // single format.
                routingBundle.putStringArrayList("routingSteps", this._mapView.getSteps());
                routingBundle.putString("routingText", this._mapView.getRoutingText());
                Intent routingDetailIntent = new Intent(this, RoutingActivity.class);
                routingDetailIntent.putExtra("routingBundle", routingBundle);
                this.startActivity(routingDetailIntent);
                break;
            case R.id.referToAFriendMenuItem:
                // Shared as plain text through the system chooser, so the user picks the app that
                // sends it.
                Intent referToAFriendIntent = new Intent(Intent.ACTION_SEND);
                referToAFriendIntent.setType("text/plain");
                referToAFriendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.mapsite.example/sd3/mobile");
                this.startActivity(Intent.createChooser(referToAFriendIntent, "Aus Map"));
                break;
            case R.id.sendLocationMenuItem:
                // The current centre is converted to longitude and latitude, which go into the
                // shared link as the x and y parameters, followed by the level as l.
                double[] currentLonglat = PointUtilities.pixelToLonglat(MapManager.getInstance().getCentreX(),
                    MapManager.getInstance().getCentreY(), MapManager.getInstance().getLevel());
                Intent sendLocationAsSMSIntent = new Intent(Intent.ACTION_SEND);
                sendLocationAsSMSIntent.setType("text/plain");
                sendLocationAsSMSIntent.putExtra(Intent.EXTRA_TEXT, "http://mapsite.example/sd3/mobile/?x=" + currentLonglat[0] +
                    "&y=" + currentLonglat[1] + "&l=" + MapManager.getInstance().getLevel());
                this.startActivity(Intent.createChooser(sendLocationAsSMSIntent, "Aus Map"));
                break;
            case R.id.searchAmenityMenuItem:
                Intent searchAmenityIntent = new Intent(this, SearchAmenityActivity.class);
                this.startActivity(searchAmenityIntent);
                break;
            case R.id.aboutMenuItem:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                this.startActivity(aboutIntent);
                break;
            default:
                ;
                // Do nothing
        }
        // Returns true for every item, including those not handled here.
        return true;
    }

    /**
     * Can be called from any thread because the work is posted to the UI handler. The label is
     * created and added once. After that it is either placed at the top-right, with x equal to
     * screenWidth minus the label's width, or hidden.
     */
    public void layoutLoading(final int screenWidth, final int screenHeight, final boolean showLoading){
        this._handler.post(new Runnable(){
            public void run(){
                if(SDMapActivity.this._loadingTextView == null){
                    SDMapActivity.this._loadingTextView = new TextView(SDMapActivity.this);
                    SDMapActivity.this._loadingTextView.setText("Loading...");
                    SDMapActivity.this._loadingTextView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
                    SDMapActivity.this._loadingTextView.setTextColor(Color.BLACK);
                    SDMapActivity.this._loadingTextView.setPadding(5, 5, 5, 5);
                    SDMapActivity.this._loadingTextView.setBackgroundColor(Color.argb(170, 238, 238, 238));
                    SDMapActivity.this._layout.addView(SDMapActivity.this._loadingTextView);
                }
                if(showLoading){
                    SDMapActivity.this._loadingTextView.setLayoutParams(new AbsoluteLayout.LayoutParams
                        (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        screenWidth - SDMapActivity.this._loadingTextView.getWidth(), 0));
                    SDMapActivity.this._loadingTextView.setVisibility(View.VISIBLE);
                }else{
                    SDMapActivity.this._loadingTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Works like layoutLoading, but this label sits at the left edge just below the loading label,
     * at a y equal to that label's height.
     */
    public void layoutRetrieveLocation(final int screenWidth, final int screenHeight, final boolean showRetrieve){
        this._handler.post(new Runnable(){
            public void run(){
                if(SDMapActivity.this._retrievingLocationTextView == null){
                    SDMapActivity.this._retrievingLocationTextView = new TextView(SDMapActivity.this);
                    SDMapActivity.this._retrievingLocationTextView.setText("Retrieving Location ...");
                    SDMapActivity.this._retrievingLocationTextView.setTypeface(Typeface.create
                        (Typeface.MONOSPACE, Typeface.BOLD));
                    SDMapActivity.this._retrievingLocationTextView.setTextColor(Color.BLACK);
                    SDMapActivity.this._retrievingLocationTextView.setPadding(5, 5, 5, 5);
                    SDMapActivity.this._retrievingLocationTextView.setBackgroundColor(Color.argb(170, 238, 238, 238));
                    SDMapActivity.this._layout.addView(SDMapActivity.this._retrievingLocationTextView);
                }
                if(showRetrieve){
                    SDMapActivity.this._retrievingLocationTextView.setLayoutParams(new AbsoluteLayout.LayoutParams
                        (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0,
                        SDMapActivity.this._loadingTextView.getHeight()));
                    SDMapActivity.this._retrievingLocationTextView.setVisibility(View.VISIBLE);
                }else{
                    SDMapActivity.this._retrievingLocationTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Creates each overlay on the first call and repositions all of them on every call, so it can
     * run again whenever the map size or GPS state changes. The zoom button images for the level
     * limits are refreshed only here.
     */
    public void layoutComponents(int screenWidth, int screenHeight){
        int pointerX = 0;
        int pointerY = 0;

        if(this._levelTextView == null){
            this._levelTextView = new TextView(this);
            this._levelTextView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            this._levelTextView.setTextColor(Color.BLACK);
            this._levelTextView.setPadding(5, 5, 5, 5);
            this._levelTextView.setBackgroundColor(Color.argb(170, 238, 238, 238));
            this._layout.addView(this._levelTextView);
        }
        // The text is refreshed on every call, for example "Level 7" at level 7.
        this._levelTextView.setText("Level " + MapManager.getInstance().getLevel());
        this._levelTextView.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 0, 0));

        // The crosshair shows unless GPS is on and the map is centring on it, which is what this
        // condition reduces to.
        if(!this._mapView.isGpsActivated() ||
            (this._mapView.isGpsActivated() && !this._mapView.isCentreGps())){
            if(this._centreIcon == null){
                this._centreIcon = new ImageView(this);
                this._centreIcon.setImageBitmap(this._centrePointerBitmap);
                // An alpha of 179 out of 255 leaves the crosshair partly transparent over the map.
                this._centreIcon.setAlpha(179);
                this._layout.addView(this._centreIcon);
            }
            // Subtraction binds tighter than the shift, so this is half of (screen width minus
            // bitmap width), which centres the icon. A 480-wide screen and a 32-wide bitmap give x
            // = 224.
            pointerX = screenWidth - this._centrePointerBitmap.getWidth() >> 1;
            pointerY = screenHeight - this._centrePointerBitmap.getHeight() >> 1;
            this._centreIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, pointerX, pointerY));
            this._centreIcon.setVisibility(View.VISIBLE);
        }else if(this._centreIcon != null){
            this._centreIcon.setVisibility(View.INVISIBLE);
        }

        if(this._zoomInButton == null){
            this._zoomInButton = new ImageView(this);
            this._zoomInButton.setImageBitmap(this._zoomInEnabledBitmap);
            // Acts on ACTION_DOWN and returns true to consume the whole gesture, so the map under
            // the button receives none of it.
            this._zoomInButton.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent motionEvent){
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        MapManager.getInstance().increaseLevel();
                    }
                    return true;
                }
            });
            this._layout.addView(this._zoomInButton);
        }
        // Zoom-in sits at the bottom-left corner. Zoom-out sits to its right, at an x equal to the
        // zoom-out bitmap's width.
        this._zoomInButton.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, 0, screenHeight - this._zoomInEnabledBitmap.getHeight()));

        if(this._zoomOutButton == null){
            this._zoomOutButton = new ImageView(this);
            this._zoomOutButton.setImageBitmap(this._zoomOutEnabledBitmap);
            this._zoomOutButton.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent motionEvent){
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        MapManager.getInstance().decreaseLevel();
                    }
                    return true;
                }
            });
            this._layout.addView(this._zoomOutButton);
        }
        this._zoomOutButton.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, this._zoomOutEnabledBitmap.getWidth(), screenHeight -
            this._zoomOutEnabledBitmap.getHeight()));

        // Both zoom buttons exist by this point, which _checkZoomButtonsImages requires.
        this._checkZoomButtonsImages();

        // Search sits at the bottom-right corner. On a 480 x 800 screen with a 64-pixel-square
        // icon it lands at (416, 736). The location button goes one location-bitmap width further
        // left, at x 352 if that bitmap is also 64 wide.
        float searchIconX = screenWidth - this._searchBitmap.getWidth();
        float searchIconY = screenHeight - this._searchBitmap.getHeight();

        if(this._searchButton == null){
            this._searchButton = new ImageView(this);
            this._searchButton.setImageBitmap(this._searchBitmap);
            this._searchButton.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent motionEvent){
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        // The one-shot flag is set before the menu opens, so onCreateContextMenu
                        // picks the search menu.
                        SDMapActivity.this._shouldShowSearchContextMenu = true;
                        SDMapActivity.this.openContextMenu(SDMapActivity.this._mapView);
                    }
                    return true;
                }
            });
            this._layout.addView(this._searchButton);
        }
        this._searchButton.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, (int) searchIconX, (int) searchIconY));

        float myLocationIconX = searchIconX - this._myLocationBitmap.getWidth();
        float myLocationIconY = searchIconY;

        if(this._myLocationButton == null){
            this._myLocationButton = new ImageView(this);
            this._myLocationButton.setImageBitmap(this._myLocationBitmap);
            this._myLocationButton.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent motionEvent){
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        // Unlike the options-menu GPS item, this only turns GPS on and centres on
                        // it; it never turns GPS off.
                        SDMapActivity.this._findMyLocation();
                    }
                    return true;
                }
            });
            this._layout.addView(this._myLocationButton);
        }
        this._myLocationButton.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, (int) myLocationIconX, (int) myLocationIconY));
    }

    public void routingSucceeded(JSONObject json){
        // Draws the route first, then opens the detail screen with the steps and text the map view
        // now holds. That order is why drawRouting must come first.
        this._mapView.drawRouting(json);
        // Display the instruction
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("routingSteps", this._mapView.getSteps());
        bundle.putString("routingText", this._mapView.getRoutingText());
        Intent routingDetailIntent = new Intent(this, RoutingActivity.class);
        routingDetailIntent.putExtra("routingBundle", bundle);
        this.startActivity(routingDetailIntent);
    }

    public void routingFailed(final String errorMessage){
        // Posted to the UI thread, and no dialog appears once the activity is finishing.
        this._handler.post(new Runnable(){
            public void run(){
                if(!SDMapActivity.this.isFinishing()){
                    AlertDialog alert = new AlertDialog.Builder(SDMapActivity.this).create();
                    alert.setTitle("Routing Failed");
                    alert.setMessage(errorMessage);
                    alert.show();
                }
            }
        });
    }

    public void searchError(final String errorMessage){
        // Unregisters before showing the error, undoing the registration made for each
        // location-detail lookup.
        SearchManager.getInstance().removeSearchListener(this);
        this._handler.post(new Runnable(){
            public void run(){
                if(!SDMapActivity.this.isFinishing()){
                    AlertDialog alert = new AlertDialog.Builder(SDMapActivity.this).create();
                    alert.setTitle(R.string.appName);
                    alert.setMessage(errorMessage);
                    alert.show();
                }
            }
        });
    }

    /**
     * Required by SearchListener. In this activity only the book result and the error lead to any
     * action.
     */
    public void searchLocationSucceeded(SearchResult searchResult){
        // Do nothing
    }

    public void searchMapReferenceSucceeded(int count, double longitude, double latitude){
        // Do nothing
    }

    /**
     * Result of a location-detail lookup. The listener is removed first, then a dialog titled with
     * tip shows the state in capitals and the grid.
     */
    public void searchForBookSucceeded(final String tip, final String state, final String book, final String grid){
        System.out.println("Selesai");
        SearchManager.getInstance().removeSearchListener(this);
        this._handler.post(new Runnable(){
            public void run(){
                if(!SDMapActivity.this.isFinishing()){
                    String upperState = state.toUpperCase();
                    AlertDialog alert = new AlertDialog.Builder(SDMapActivity.this).create();
                    alert.setTitle(tip);
                    alert.setMessage("State: " + upperState + "\n" + "Grid: " + grid);
                    alert.show();
                }
            }
        });
    }

}
