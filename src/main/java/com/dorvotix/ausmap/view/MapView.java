/*
 * Android image view that shows a tiled map and draws extra layers over it: the GPS position,
 * amenity and bookmark icons, an address bubble, an amenity info bubble, and a route with its A
 * and B markers. Tiles come from the MapManager singleton. _startDownloadImageThread asks it to
 * download images for the view size on a background thread, and its listener callbacks call
 * refreshMapView. refreshMapView redraws every layer from shared fields in a fixed order into an
 * off-screen buffer, then copies the buffer to the displayed bitmap. Touches go to detectors
 * supplied by the activity: scrolling drags the map, a pinch previews a scale and then changes
 * level, and taps hit-test icons, the Directions text, or pick a point to reverse geocode. Routes
 * arrive as directions JSON through drawRouting, and location updates fill the GPS fields.
 */
package com.dorvotix.ausmap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.RoutingDirectionActivity;
import com.dorvotix.ausmap.activity.SDMapActivity;
import com.dorvotix.ausmap.iface.MapListener;
import com.dorvotix.ausmap.manager.BookmarkManager;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapDataManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.manager.SearchAmenityManager;
import com.dorvotix.ausmap.model.Amenity;
import com.dorvotix.ausmap.model.Bookmark;
import com.dorvotix.ausmap.model.MapData;
import com.dorvotix.ausmap.model.MapImage;
import com.dorvotix.ausmap.util.PointD;
import com.dorvotix.ausmap.util.PointUtilities;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The view implements the map, location, gesture and scale listener interfaces itself, so it can
 * be passed directly as the listener. Every layout call back to the activity is guarded by an
 * SDMapActivity type check, so those calls are skipped for any other context.
 */
public class MapView extends ImageView implements MapListener, LocationListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener {

    /**
     * Arrow drawn at the GPS position, rotated to the bearing, while the device is moving.
     * _aPointer and _bPointer below mark the route start and end.
     */
    private Bitmap _arrowBitmap = null;
    private Bitmap _aPointer = null;
    private Bitmap _bPointer = null;
    /**
     * Off-screen bitmap that every layer is drawn into. refreshMapView copies it onto the
     * displayed bitmap in one step. Both bitmaps are recreated with the view size in
     * onSizeChanged.
     */
    private Bitmap _bufferBitmap = null;
    /**
     * Draws onto the bitmap handed to setImageBitmap. It is also the object refreshMapView locks,
     * and it stays null until the view first gets a non-zero size.
     */
    private Canvas _canvas = null;
    private Canvas _bufferCanvas = null;
    private MapManager _mapManager = null;
    /**
     * Context given to the constructor. Dialogs, the routing intent, the location service lookup
     * and the activity layout calls all go through it.
     */
    private Context _sdMap = null;
    /**
     * Last tile download thread started by this view. A new download interrupts it if it is still
     * alive.
     */
    private Thread _downloadImageThread = null;
    /**
     * Directions response currently shown. Every redraw reads it again to place the step markers.
     */
    private JSONObject _routeJson = null;
    /**
     * Direction entries rebuilt by each parse. The list is set to null when the route is cleared.
     */
    private ArrayList<String> _steps = null;
    /**
     * Route points that take precedence over _points when present. drawRouting resets it to null
     * for each new route.
     */
    private ArrayList<PointD> _simplifiedPoints = null;
    /**
     * Decoded polyline points of every step of every route, in order, with x as longitude and y as
     * latitude.
     */
    private ArrayList<PointD> _points = null;
    private GestureDetector _detector = null;
    private ScaleGestureDetector _scaleDetector = null;
    /**
     * Created on the constructing thread, so runnables posted from background threads run on that
     * thread.
     */
    private Handler _handler = null;
    /**
     * The address bubble is drawn only while this is true and _bubbleText is non-null.
     */
    private boolean _showBubble = false;
    /**
     * While true, each changed location fix recentres the map. Any scroll sets it to false.
     */
    private boolean _centreGps = true;
    private boolean _gpsActivated = false;
    /**
     * Set true on the first location change that is inside the bounds and has coordinates
     * different from the stored ones. Nothing in this class clears it. Until it is set, the
     * activity shows its location retrieval indicator while GPS is on.
     */
    private boolean _gpsFixedRetrieved = false;
    private boolean _routingActivated = false;
    /**
     * True while a drag or pinch is in progress. The route is hidden while it is set, and tiles
     * are downloaded when it ends.
     */
    private boolean _panning = false;
    /**
     * Set once the route start marker position has been taken from a parsed route; the next flag
     * does the same for the end. drawRouting and the two position setters clear them.
     */
    private boolean _hasFixedStartRoutingPosition = false;
    private boolean _hasFixedEndRoutingPosition = false;
    private boolean _shouldShowLayerContextMenu = false;
    /**
     * Sent to the routing activity as useMyLocation when Directions is tapped.
     */
    private boolean _useMyLocationAsDirectionOrigin = true;
    /**
     * Whether tiles are downloading. Its value is pushed to the activity's loading indicator.
     */
    private boolean _loading = false;
    /**
     * When true, a confirmed single tap reverse geocodes the tapped point into the address bubble.
     */
    private boolean _pickMode = false;
    /**
     * Address bubble text. It must split into exactly three comma-separated parts, or no bubble is
     * drawn.
     */
    private String _bubbleText = null;
    /**
     * Multi-line info for the tapped amenity, in which every line ends with a newline. The
     * distance line is appended at draw time.
     */
    private String _amenityText = null;
    /**
     * Duration, distance and attribution of the last parsed route, joined by colons.
     */
    private String _routingText = null;
    /**
     * Provider of the stored fix. It decides whether the accuracy circle is drawn and whether a
     * network fix may replace the stored one.
     */
    private String _locationProvider = null;
    /**
     * Geographic point that the address bubble's pointer touches. It is also the destination sent
     * when Directions is tapped.
     */
    private double _bubbleLongitude = -1;
    private double _bubbleLatitude = -1;
    /**
     * Coordinates of the tapped amenity. -1 in both fields means no amenity bubble is shown.
     */
    private double _selectedAmenityLongitude = -1;
    private double _selectedAmenityLatitude = -1;
    /**
     * Screen position of the last down, long press or scroll event. It is both the scroll
     * reference and the input to getTouchPoint.
     */
    private float _startMouseX = -1;
    private float _startMouseY = -1;
    /**
     * Pinch scale relative to the span at the start of the gesture. It is 1 while no pinch is
     * running.
     */
    private float _scaleFactor = 1f;
    /**
     * Finger span recorded in onScaleBegin. onScale divides the current span by it.
     */
    private float _scaleSpan = 0f;
    /**
     * Baseline position and size of the bubble's Directions text, saved by refreshMapView for the
     * tap hit test in onSingleTapUp.
     */
    private float _directionX = -1;
    private float _directionY = -1;
    private float _directionWidth = -1;
    private float _directionHeight = -1;
    private int _svId = -1;
    /**
     * Time of the stored fix in milliseconds since the epoch. It is compared against incoming
     * network fixes.
     */
    private long _lastLocationRetrieved = -1;
    /**
     * Icon resources indexed directly by SearchAmenityManager's last category order. The 96
     * entries cover orders 0 to 95, and an order outside that range throws when the icon is
     * decoded.
     */
    private int[] _amenityBitmapResourceIds = { R.drawable.amenity1, R.drawable.amenity2,
            R.drawable.amenity3, R.drawable.amenity4, R.drawable.amenity5, R.drawable.amenity6,
            R.drawable.amenity7, R.drawable.amenity8, R.drawable.amenity9, R.drawable.amenity10,
            R.drawable.amenity11, R.drawable.amenity12, R.drawable.amenity13, R.drawable.amenity14,
            R.drawable.amenity15, R.drawable.amenity16, R.drawable.amenity17, R.drawable.amenity18,
            R.drawable.amenity19, R.drawable.amenity20, R.drawable.amenity21, R.drawable.amenity22,
            R.drawable.amenity23, R.drawable.amenity24, R.drawable.amenity25, R.drawable.amenity26,
            R.drawable.amenity27, R.drawable.amenity28, R.drawable.amenity29, R.drawable.amenity30,
            R.drawable.amenity31, R.drawable.amenity32, R.drawable.amenity33, R.drawable.amenity34,
            R.drawable.amenity35, R.drawable.amenity36, R.drawable.amenity37, R.drawable.amenity38,
            R.drawable.amenity39, R.drawable.amenity40, R.drawable.amenity41, R.drawable.amenity42,
            R.drawable.amenity43, R.drawable.amenity44, R.drawable.amenity45, R.drawable.amenity46,
            R.drawable.amenity47, R.drawable.amenity48, R.drawable.amenity49, R.drawable.amenity50,
            R.drawable.amenity51, R.drawable.amenity52, R.drawable.amenity53, R.drawable.amenity54,
            R.drawable.amenity55, R.drawable.amenity56, R.drawable.amenity57, R.drawable.amenity58,
            R.drawable.amenity59, R.drawable.amenity60, R.drawable.amenity61, R.drawable.amenity62,
            R.drawable.amenity63, R.drawable.amenity64, R.drawable.amenity65, R.drawable.amenity66,
            R.drawable.amenity67, R.drawable.amenity68, R.drawable.amenity69, R.drawable.amenity70,
            R.drawable.amenity71, R.drawable.amenity72, R.drawable.amenity73, R.drawable.amenity74,
            R.drawable.amenity75, R.drawable.amenity76, R.drawable.amenity77, R.drawable.amenity78,
            R.drawable.amenity79, R.drawable.amenity80, R.drawable.amenity81, R.drawable.amenity82,
            R.drawable.amenity83, R.drawable.amenity84, R.drawable.amenity85, R.drawable.amenity86,
            R.drawable.amenity87, R.drawable.amenity88, R.drawable.amenity89, R.drawable.amenity90,
            R.drawable.amenity91, R.drawable.amenity92, R.drawable.amenity93, R.drawable.amenity94,
            R.drawable.amenity95, R.drawable.amenity96 };
    /**
     * Level chosen by _parseRoutingData so that the whole route fits in the view. It stays -1
     * before any route.
     */
    private int _routingLevel = -1;
    /**
     * Marker positions stored as {longitude, latitude}, or null when not set.
     */
    private double[] _routingStartPosition = null;
    private double[] _routingEndPosition = null;
    /**
     * Last stored fix. These values are only meaningful once _gpsFixedRetrieved is true.
     */
    private double _gpsLongitude = -1;
    private double _gpsLatitude = -1;
    private float _gpsBearing = -1;
    private float _gpsSpeed = -1;
    private float _gpsAccuracy = -1;

    /**
     * The context is kept for dialogs and activity calls. Listeners are registered last; a
     * download callback that arrives before the view has a size does nothing, because
     * refreshMapView checks _canvas.
     */
    public MapView(Context context) {
        super(context);

        _sdMap = context;
        // Handler() binds to the current thread's looper, so the view must be constructed on a
        // thread that has one, normally the UI thread.
        _handler = new Handler();
        _initialiseComponents();
        _registerListeners();
    }

    /**
     * Initialise components' value.
     */
    private void _initialiseComponents() {
        // MapManager is a singleton, so the centre and level read during drawing are whatever it
        // currently holds.
        _mapManager = MapManager.getInstance();
        // Marker bitmaps are decoded once here and reused on every redraw.
        _aPointer = BitmapFactory.decodeResource(getResources(), R.drawable.icona);
        _bPointer = BitmapFactory.decodeResource(getResources(), R.drawable.iconb);
        _arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrows);
    }

    /**
     * Registers all the listeners to get event from.
     */
    private void _registerListeners() {
        // After this, the map manager's download callbacks (downloadMapImagesDone,
        // mapImageDownloaded and the others) reach this view.
        _mapManager.addMapDownloadedListener(this);
    }

    /**
     * Starts the downloading image process using the new specified level.
     */
    private void _startDownloadImageThread() {
        // Thread.interrupt only sets the interrupt status, so the older download stops only if the
        // manager's download code reacts to that status.
        if ((_downloadImageThread != null) && (_downloadImageThread.isAlive()))
            _downloadImageThread.interrupt();

        // getWidth and getHeight are read when the thread runs, so the download uses the view size
        // at that moment.
        _downloadImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                _mapManager.downloadMapImages(getWidth(), getHeight());
            }
        });
        _downloadImageThread.start();

        // Loading is marked before the download finishes. downloadMapImagesDone clears it and
        // hides the indicator.
        _loading = true;
        // Every caller in this class runs this method on the UI thread: onSizeChanged, the touch
        // handlers, and the level change posted through _handler.
        if (_sdMap instanceof SDMapActivity) {
            ((SDMapActivity) _sdMap).layoutLoading(getWidth(), getHeight(), _loading);
            ((SDMapActivity) _sdMap).layoutComponents(getWidth(), getHeight());
        }
    }

    /**
     * Parses the routing data.
     * 
     * @param json
     *            the routing response
     */
    private void _parseRoutingData(JSONObject json) {
        // Any JSON error aborts the rest of the parse and is only logged. _steps and the route
        // fields keep whatever was filled in before the error.
        try {
            // The existing list is cleared rather than replaced, so each parse starts from an
            // empty list.
            if (_steps == null)
                _steps = new ArrayList<String>();
            _steps.clear();

            // A response with no routes shows a dialog instead. It is posted through _handler so
            // the dialog is built on the handler's thread, whichever thread does the parsing.
            JSONArray routesJson = json.getJSONArray("routes");
            if (routesJson.length() == 0) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Building AlertDialog
                        AlertDialog noRoutingDialog = new AlertDialog.Builder(_sdMap).create();
                        noRoutingDialog.setMessage("No route found");
                        noRoutingDialog.setCanceledOnTouchOutside(true);
                        noRoutingDialog.show();
                    }
                });
            } else {
                // Every route is parsed. Steps of all routes accumulate in _steps, the last
                // route's summary ends up in _routingText, and each marker is fixed by the first
                // step that reaches its branch.
                for (int index = 0; index < routesJson.length(); index++) {
                    JSONObject routeJson = routesJson.getJSONObject(index);

                    String copyRightText = routeJson.getString("copyrights");

                    JSONArray legsJson = routeJson.getJSONArray("legs");
                    // Only the first leg of each route is read.
                    JSONObject legJson = legsJson.getJSONObject(0);
                    JSONArray stepsJson = legJson.getJSONArray("steps");
                    JSONObject durationJson = legJson.getJSONObject("duration");
                    JSONObject distanceJson = legJson.getJSONObject("distance");
                    _routingText = durationJson.getString("text") + ":"
                            + distanceJson.getString("text") + ":" + "Powered by Google<br />"
                            + copyRightText;
                    // Bounding box of the step starts plus the final end point, with -1 meaning
                    // not yet seeded. The updates below leave left holding the largest longitude
                    // and right the smallest. The fit test uses absolute offsets from the centre,
                    // so that order does not affect the chosen level.
                    double top = -1;
                    double bottom = -1;
                    double left = -1;
                    double right = -1;
                    for (int ndx = 0; ndx < stepsJson.length(); ndx++) {
                        JSONObject directionJson = stepsJson.getJSONObject(ndx);

                        // get().toString() accepts any JSON value type for the instruction.
                        String htmlInstruction = directionJson.get("html_instructions").toString();
                        JSONObject distance = directionJson.getJSONObject("distance");
                        String distanceText = distance.getString("text");
                        JSONObject startLocationJson = directionJson.getJSONObject("start_location");
                        JSONObject endLocationJson = directionJson.getJSONObject("end_location");
                        JSONObject polyLineJson = directionJson.getJSONObject("polyline");
                        String encodedPoly = polyLineJson.getString("points");

                        double startLongitude = startLocationJson.getDouble("lng");
                        double startLatitude = startLocationJson.getDouble("lat");
                        double endLongitude = endLocationJson.getDouble("lng");
                        double endLatitude = endLocationJson.getDouble("lat");

                        // An instruction containing a styled div is split into two entries. The
                        // text before the div gets the distance and the step start; the div part
                        // gets the step end. Example: "Turn left<div style=...>Destination on
                        // right</div>" with 200 m gives "Turn left for <b>200 m</b>#lng,lat" for
                        // the start and the div text with the end coordinates.
                        int divIndex = htmlInstruction.indexOf("<div style=");
                        if (divIndex != -1) {
                            String textBeforeDiv = htmlInstruction.substring(0, divIndex);
                            String divText = htmlInstruction.substring(divIndex);
                            textBeforeDiv = textBeforeDiv + " for <b>" + distanceText + "</b>";
                            _steps.add(textBeforeDiv + "#" + startLongitude + "," + startLatitude);
                            _steps.add(divText + "#" + endLongitude + "," + endLatitude);
                        } else {
                            htmlInstruction = htmlInstruction + " for <b>" + distanceText + "</b>";
                            _steps.add(htmlInstruction + "#" + startLongitude + ","
                                    + startLatitude);
                        }

                        // The first step seeds all four edges with its start point. Later steps
                        // widen the box.
                        if (top == -1) {
                            top = startLatitude;
                            bottom = startLatitude;
                            left = startLongitude;
                            right = startLongitude;
                        } else {
                            if (top < startLatitude)
                                top = startLatitude;
                            if (bottom > startLatitude)
                                bottom = startLatitude;
                            if (left < startLongitude)
                                left = startLongitude;
                            if (right > startLongitude)
                                right = startLongitude;
                        }

                        /*
                         * The decoded points of this step; here only their
                         * count is used.
                         */
                        ArrayList<PointD> routingPoly = _decodePolyline(encodedPoly);
                        // The loop runs once per pair of consecutive decoded points, so a step
                        // that decodes to fewer than two points can fix neither marker. The fixed
                        // flags make each marker, and the view fit, happen at most once until the
                        // flags are cleared.
                        for (int idx = 0; idx < (routingPoly.size() - 1); idx++) {
                            // The first step fixes marker A at its start. The last step fixes
                            // marker B at its end, adds that end to the box and fits the view.
                            // With a single step, the first iteration takes the A branch, and only
                            // a later iteration of the same step can reach the B branch.
                            if ((ndx == 0) && (!_hasFixedStartRoutingPosition)) {
                                _hasFixedStartRoutingPosition = true;
                                _routingStartPosition = new double[] { startLongitude, startLatitude };
                            } else if ((ndx == stepsJson.length() - 1)
                                    && (!_hasFixedEndRoutingPosition)) {
                                _hasFixedEndRoutingPosition = true;
                                _routingEndPosition = new double[] { endLongitude, endLatitude };

                                if (top < endLatitude)
                                    top = endLatitude;
                                if (bottom > endLatitude)
                                    bottom = endLatitude;
                                if (left < endLongitude)
                                    left = endLongitude;
                                if (right > endLongitude)
                                    right = endLongitude;

                                // Midpoint of the box. Example: longitudes 150.9 and 151.3 give
                                // 151.1.
                                double centreLongitude = (left + right) / 2;
                                double centreLatitude = (top + bottom) / 2;

                                // Go to the centre of the route at the highest
                                // level at which the whole route fits the view.
                                int currentLevel = MapManager.MAX_LEVEL;
                                // Example: in a 480x800 view, both corners must lie within 240 px
                                // horizontally and 400 px vertically of the centre pixel. If they
                                // do not, the level drops by one and is tested again. Level 1 is
                                // used without being tested.
                                while (currentLevel > 1) {
                                    float[] topLeft = PointUtilities.longlatToPixel(left, top,
                                            currentLevel);
                                    float[] bottomRight = PointUtilities.longlatToPixel(right,
                                            bottom, currentLevel);
                                    float[] centre = PointUtilities.longlatToPixel(centreLongitude,
                                            centreLatitude, currentLevel);

                                    float topLeftOffsetX = topLeft[0] - centre[0];
                                    float topLeftOffsetY = topLeft[1] - centre[1];
                                    float bottomRightOffsetX = bottomRight[0] - centre[0];
                                    float bottomRightOffsetY = bottomRight[1] - centre[1];

                                    // getWidth() / 2 is integer division, so an odd width of 481
                                    // allows 240 px.
                                    if ((Math.abs(topLeftOffsetX) <= (getWidth() / 2))
                                            && (Math.abs(topLeftOffsetY) <= (getHeight() / 2))
                                            && (Math.abs(bottomRightOffsetX) <= (getWidth() / 2))
                                            && (Math.abs(bottomRightOffsetY) <= (getHeight() / 2)))
                                        break;

                                    currentLevel--;
                                }

                                // The map jumps to the route as soon as the last step is parsed,
                                // before the polyline is collected.
                                _routingLevel = currentLevel;
                                _mapManager.goToPosition(centreLongitude, centreLatitude,
                                        _routingLevel);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors go to standard error only. drawRouting still collects the polyline and
            // redraws afterwards.
            System.err.println("Routing Error: " + ex.getMessage());
        }
    }

    /**
     * Reverse geocodes the given coordinates.
     * 
     * @param longitude
     *            the longitude to look up
     * @param latitude
     *            the latitude to look up
     */
    private void _reverseGeocode(double longitude, double latitude) {
        // The coordinates are sent latitude first, separated by an encoded space, as the address
        // query parameter.
        String url = "http://maps.googleapis.com/maps/api/geocode/xml?address=" + latitude + "%20"
                + longitude + "&sensor=true";
        // try-with-resources closes the stream on every path. Any network, parse or lookup failure
        // is swallowed, leaving the previous bubble text in place.
        try (InputStream stream = new URL(url).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it.
            try {
                // Parsers that do not recognise the feature throw ParserConfigurationException. It
                // is ignored, so the lookup still runs.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ex) {
            }
            final DocumentBuilder dBuilder = factory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);

            // Only the first formatted_address element is used. If there is none, item(0) returns
            // null and the resulting exception lands in the outer catch.
            Node node = doc.getElementsByTagName("formatted_address").item(0).getFirstChild();
            // The bubble is drawn only if this address splits into exactly three comma-separated
            // parts.
            _bubbleText = node.getNodeValue();
            // This method runs on the thread started by onSingleTapConfirmed, so the redraw is
            // posted to the handler.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshMapView();
                    invalidate();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Collects actual point data for the routing path itself.
     */
    private void _collectPolyline() throws JSONException {
        // Called after _parseRoutingData on the same _routeJson. A JSON error stops collection and
        // drawRouting ignores it, so _points may hold only the points gathered before the error.
        if (_points == null)
            _points = new ArrayList<PointD>();
        _points.clear();

        // Walks the same routes, first legs and steps as the parse, so the point order follows the
        // step order.
        JSONArray routesJson = _routeJson.getJSONArray("routes");
        for (int index = 0; index < routesJson.length(); index++) {
            JSONObject routeJson = routesJson.getJSONObject(index);

            JSONArray legsJson = routeJson.getJSONArray("legs");
            JSONObject legJson = legsJson.getJSONObject(0);
            JSONArray stepsJson = legJson.getJSONArray("steps");
            for (int ndx = 0; ndx < stepsJson.length(); ndx++) {
                JSONObject directionJson = stepsJson.getJSONObject(ndx);
                JSONObject polyLineJson = directionJson.getJSONObject("polyline");
                String encodedPoly = polyLineJson.getString("points");

                /*
                 * The decoded points of this step, used to draw the route
                 * line.
                 */
                ArrayList<PointD> routingPoly = _decodePolyline(encodedPoly);
                // Points of consecutive steps are appended back to back. The redraw draws a
                // segment between every adjacent pair, including across step boundaries.
                _points.addAll(routingPoly);
            }
        }
    }

    /**
     * Decodes the given polyline and returns all the points of it.
     * 
     * @param encodedpolyline
     *            the encoded polyline
     * @return the decoded points as longitude/latitude
     */
    private ArrayList<PointD> _decodePolyline(String encodedpolyline) {
        // Decodes the polyline encoding. Each value is stored in 5-bit chunks, low bits first, and
        // each character is the chunk plus 63, with 0x20 set when more chunks follow. The lowest
        // bit of the result carries the sign, and each value is a delta from the previous point in
        // units of 1e-5 degrees.
        ArrayList<PointD> points = new ArrayList<PointD>();
        int index = 0;
        int len = encodedpolyline.length();
        int lat = 0;
        int lng = 0;

        // Within each pair, latitude comes before longitude. Input that ends in the middle of a
        // value makes charAt throw.
        while (index < len) {
            int b = 0;
            int shift = 0;
            int result = 0;

            do {
                b = encodedpolyline.charAt(index++) - 63;
                // Example: chunks 1 then 2 build 1 | (2 << 5) = 65.
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // Zigzag sign: an odd result is negative. Example: result 3 gives ~1 = -2, and result
            // 4 gives 2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // The running sums turn the deltas into absolute values. Example: a sum of 3385000
            // becomes 33.85 degrees after the division below.
            lat += dlat;

            shift = 0;
            result = 0;

            do {
                b = encodedpolyline.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // x is longitude and y is latitude, matching how the route drawing reads point.x and
            // point.y.
            PointD decodedPoint = new PointD((lng / 1E5), (lat / 1E5));
            points.add(decodedPoint);
        }

        return points;
    }

    /**
     * Sets all location data from the passed location.
     * 
     * @param location
     *            the new location
     */
    private void _setLocationData(Location location) {
        // Copies every field the redraw and the provider rule use. Speed and bearing drive the
        // arrow, accuracy the network circle, and provider and time the replacement rule in
        // onLocationChanged.
        _gpsLongitude = location.getLongitude();
        _gpsLatitude = location.getLatitude();
        _gpsBearing = location.getBearing();
        _gpsSpeed = location.getSpeed();
        _gpsAccuracy = location.getAccuracy();
        _locationProvider = location.getProvider();
        _lastLocationRetrieved = location.getTime();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ImageView#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        /*
         * Let the activity lay out its components for the new size.
         */
        if (_sdMap instanceof SDMapActivity) {
            ((SDMapActivity) _sdMap).layoutComponents(w, h);
            ((SDMapActivity) _sdMap).layoutLoading(w, h, _loading);
        }

        // Bitmap.createBitmap rejects zero sizes, so a view with no area keeps its old bitmaps and
        // starts no download.
        if ((w != 0) && (h != 0)) {
            /*
             * Create the screen bitmap for the new size.
             */
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // RGB_565 has no alpha channel and uses 2 bytes per pixel. Replacing _canvas also
            // changes the object that refreshMapView locks.
            setImageBitmap(bmp);
            _canvas = null;
            _canvas = new Canvas(bmp);

            /* Initialise our buffer's properties. */
            _bufferBitmap = null;
            // Same size and format as the screen bitmap, so it can be copied at 0,0 without
            // scaling.
            _bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            _bufferCanvas = new Canvas(_bufferBitmap);

            // The visible area changed, so tiles for the new size are requested.
            _startDownloadImageThread();
        }
    }

    /**
     * Refreshes the map view.
     */
    public void refreshMapView() {
        // Nothing is drawn until onSizeChanged has created the bitmaps. Layers are painted in this
        // order, each over the previous: background, tiles, GPS, amenities, bookmarks, address
        // bubble, amenity bubble, then the route and its markers.
        if (_canvas != null) {
            // Locking on _canvas serialises redraws started from different places, such as the
            // touch handlers, posted runnables and map manager callbacks.
            synchronized (_canvas) {
                // Paint background.
                Paint emptyPaint = new Paint();
                // Opaque fill that shows wherever no tile covers the view.
                emptyPaint.setARGB(255, 153, 179, 204);
                _bufferCanvas.drawRect(0, 0, getWidth(), getHeight(), emptyPaint);

                // Half the view size in whole pixels. Map pixel coordinates are shifted so that
                // the manager's centre lands at this point.
                int viewCentreX = getWidth() >> 1;
                int viewCentreY = getHeight() >> 1;

                /*
                 * Find the position of the particular point based on the
                 * current map level.
                 */
                float mapX = _mapManager.getCentreX();
                float mapY = _mapManager.getCentreY();

                /*
                 * Draw only the images of the current level.
                 */
                ArrayList<MapImage> images = _mapManager.getToDrawImages();
                // Images whose level differs from the manager's current level are skipped.
                for (int ndx = 0; ndx < images.size(); ndx++) {
                    MapImage mapImage = images.get(ndx);

                    if (mapImage.getLevel() == _mapManager.getLevel()) {
                        /*
                         * Renders the map corresponding to the current
                         * position.
                         */
                        MapDataManager mapDataManager = MapDataManager.getInstance();
                        // Part width and height come from the level's own map data, so the tile
                        // size can differ between levels.
                        MapData mapData = mapDataManager.getMapDataByLevel(mapImage.getLevel());

                        // A tile's map-pixel origin is (column - 1) * partWidth, so columns and
                        // rows start at 1. Screen x is the view centre minus the distance from the
                        // tile to the map centre. For a view 480 wide (viewCentreX = 240) with
                        // centreX 1000, column 4 with width 256 gives origin 768 and x = 240 - 232
                        // = 8.
                        int tileOriginX = ((mapImage.getColumn() - 1) * mapData.getPartWidth());
                        int tileOriginY = ((mapImage.getRow() - 1) * mapData.getPartHeight());
                        float x = viewCentreX - (mapX - tileOriginX);
                        float y = viewCentreY - (mapY - tileOriginY);
                        _bufferCanvas.drawBitmap(mapImage.getImage(), x, y, new Paint());
                    }
                }

                /*
                 * Renders GPS information if it's active.
                 */
                if (_gpsActivated) {
                    // Once a fix exists, each redraw with GPS on hides the retrieval indicator.
                    if (_gpsFixedRetrieved) {
                        if (_sdMap instanceof SDMapActivity) {
                            ((SDMapActivity) _sdMap).layoutRetrieveLocation(getWidth(), getHeight(),
                                    false);
                        }

                        // Example: a fix at map pixel (1100, 900) with centre (1000, 1000) in a
                        // 480x800 view lands at (340, 300).
                        float[] gpsXY = PointUtilities.longlatToPixel(_gpsLongitude, _gpsLatitude,
                                _mapManager.getLevel());
                        float x = viewCentreX - (mapX - gpsXY[0]);
                        float y = viewCentreY - (mapY - gpsXY[1]);

                        /*
                         * We render the accuracy circle if and only if the
                         * location provider is the network.
                         */
                        if ((_locationProvider != null) && (_locationProvider.equals("network"))) {
                            // Accuracy is in metres. PointUtilities converts it to pixels at this
                            // latitude and level, and it is drawn as a faint translucent disc
                            // under the marker.
                            float radius = PointUtilities.convertRadiusToPixel(_gpsLatitude,
                                    _gpsAccuracy, _mapManager.getLevel());
                            Paint paint = new Paint();
                            paint.setARGB(32, 0, 0, 85);
                            paint.setAntiAlias(true);

                            _bufferCanvas.drawCircle(x, y, radius, paint);
                        }

                        // Location speed is in metres per second. At 0.2778 or more, the arrow
                        // shows the bearing; below that, a plain disc marks the position.
                        if (_gpsSpeed >= 0.2778) {
                            /*
                             * Centre the arrow on the position and rotate it
                             * to the bearing.
                             */
                            x = x - (_arrowBitmap.getWidth() >> 1);
                            y = y - (_arrowBitmap.getHeight() >> 1);

                            // Before this, the position was shifted by half the arrow size so the
                            // unrotated arrow is centred on the fix. Bearing is in degrees, and
                            // postRotate turns positive values clockwise on screen.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(_gpsBearing);
                            // A new rotated bitmap is created on every redraw while moving.
                            Bitmap rotatedBitmap = Bitmap.createBitmap(_arrowBitmap, 0, 0,
                                    _arrowBitmap.getWidth(), _arrowBitmap.getHeight(), matrix,
                                    true);
                            _bufferCanvas.drawBitmap(rotatedBitmap, x, y, new Paint());
                        }
                        else {
                            Paint paint = new Paint();
                            paint.setARGB(127, 0, 0, 255);
                            paint.setAntiAlias(true);

                            // Half-transparent blue disc with a 15 px radius for a stationary or
                            // slow fix.
                            _bufferCanvas.drawCircle(x, y, 15, paint);
                        }
                    } else {
                        /*
                         * Show the location retrieval indicator while no fix
                         * has arrived yet.
                         */
                        if (_sdMap instanceof SDMapActivity)
                            ((SDMapActivity) _sdMap).layoutRetrieveLocation(getWidth(),
                                    getHeight(), true);
                    }
                } else {
                    /*
                     * Hide the location retrieval indicator while GPS is off.
                     */
                    if (_sdMap instanceof SDMapActivity)
                        ((SDMapActivity) _sdMap).layoutRetrieveLocation(getWidth(), getHeight(),
                                false);
                }

                /*
                 * Renders amenities if they are active.
                 */
                LayerManager layerManager = LayerManager.getInstance();
                // Amenity icons come from the last search result held by the SearchAmenityManager
                // singleton.
                if (layerManager.isPoiLayerActive()) {
                    ArrayList<Amenity> amenities = SearchAmenityManager.getInstance()
                            .getLastSearchResult();
                    Bitmap bitmap = null;

                    /*
                     * -1 means no category was selected in the last search.
                     */
                    if (SearchAmenityManager.getInstance().getLastCategoryOrder() != -1) {
                        // The category icon is decoded on every redraw.
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                _amenityBitmapResourceIds[SearchAmenityManager.getInstance()
                                        .getLastCategoryOrder()]);
                    } else {
                        // Without a category there is no icon, so no amenity is drawn.
                        amenities = new ArrayList<Amenity>();
                    }

                    for (Amenity amenity : amenities) {
                        float centreX = _mapManager.getCentreX();
                        float centreY = _mapManager.getCentreY();

                        double longitude = amenity.getLongitude();
                        double latitude = amenity.getLatitude();
                        float[] longLatInPixel = PointUtilities.longlatToPixel(longitude, latitude,
                                MapManager.getInstance().getLevel());
                        float edgeBottomX = longLatInPixel[0];
                        float edgeBottomY = longLatInPixel[1];

                        // Each icon's bottom centre sits on the amenity's point: the left edge
                        // moves back by half the width and the top edge up by the full height.
                        float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                        edgeBottomLeftX -= bitmap.getWidth() >> 1;
                        float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                        edgeBottomLeftY -= bitmap.getHeight();

                        _bufferCanvas.drawBitmap(bitmap, edgeBottomLeftX, edgeBottomLeftY,
                                new Paint());
                    }
                }

                /*
                 * Renders bookmarks if the layer is active.
                 */
                if (layerManager.isBookmarkLayerActive()) {
                    ArrayList<Bookmark> bookmarks = BookmarkManager.getInstance().getBookmarks();

                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.bookmark);

                    for (Bookmark bookmark : bookmarks) {
                        float centreX = _mapManager.getCentreX();
                        float centreY = _mapManager.getCentreY();

                        double longitude = bookmark.getLongitude();
                        double latitude = bookmark.getLatitude();
                        float[] longLatInPixel = PointUtilities.longlatToPixel(longitude, latitude,
                                MapManager.getInstance().getLevel());
                        float edgeBottomX = longLatInPixel[0];
                        float edgeBottomY = longLatInPixel[1];

                        // Bookmark icons are centred on their point by half the width and half the
                        // height, unlike amenity icons, which are anchored at their bottom centre.
                        float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                        edgeBottomLeftX -= bitmap.getWidth() >> 1;
                        float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                        edgeBottomLeftY -= bitmap.getHeight() >> 1;

                        _bufferCanvas.drawBitmap(bitmap, edgeBottomLeftX, edgeBottomLeftY,
                                new Paint());
                    }
                }

                /*
                 * Renders bubble if it's active.
                 */
                if ((_showBubble) && (_bubbleText != null)) {
                    // An address with any other number of commas leaves the bubble undrawn. The
                    // Directions hit area then keeps its values from the last bubble that was
                    // drawn.
                    String[] splittedBubbleText = _bubbleText.split(",");
                    if (splittedBubbleText.length == 3) {
                        String text1 = splittedBubbleText[0].trim();
                        String text2 = splittedBubbleText[1].trim();
                        String text3 = "";
                        String text4 = "Directions";
                        if (splittedBubbleText.length > 2)
                            text3 = splittedBubbleText[2].trim();

                        /*
                         * Pad short lines with underscores on both sides for
                         * measuring; they are turned into spaces before
                         * drawing.
                         */
                        if ((text1.length() >= 1) && (text1.length() < 11)) {
                            // Example: "Perth" (5, odd) gets (11 - 5) >> 1 = 3 underscores per
                            // side, giving 11 characters; "Kent" (4, even) gets (12 - 4) >> 1 = 4,
                            // giving 12. Empty parts stay empty, and lines of 11 or more
                            // characters are left alone.
                            int padding = 0;

                            if ((text1.length() % 2) == 1)
                                padding = 11 - text1.length();
                            else
                                padding = 12 - text1.length();

                            padding = padding >> 1;

                            for (int idx = 1; idx <= padding; idx++) {
                                text1 = "_" + text1 + "_";
                            }
                        }

                        if ((text2.length() >= 1) && (text2.length() < 11)) {
                            int padding = 0;

                            if ((text2.length() % 2) == 1)
                                padding = 11 - text2.length();
                            else
                                padding = 12 - text2.length();

                            padding = padding >> 1;

                            for (int idx = 1; idx <= padding; idx++) {
                                text2 = "_" + text2 + "_";
                            }
                        }

                        if ((text3.length() >= 1) && (text3.length() < 11)) {
                            int padding = 0;

                            if ((text3.length() % 2) == 1)
                                padding = 11 - text3.length();
                            else
                                padding = 12 - text3.length();

                            padding = padding >> 1;

                            for (int idx = 1; idx <= padding; idx++) {
                                text3 = "_" + text3 + "_";
                            }
                        }

                        // In a monospaced font the padded width depends only on the character
                        // count, so short lines still produce a minimum bubble width.
                        Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

                        Paint textPaint1 = new Paint();
                        textPaint1.setAntiAlias(true);
                        textPaint1.setTypeface(font);
                        // Paint text size is in pixels and is not scaled for screen density.
                        textPaint1.setTextSize(12);

                        Paint textPaint2 = new Paint();
                        textPaint2.setARGB(255, 0, 0, 255);
                        textPaint2.setTypeface(font);
                        textPaint2.setAntiAlias(true);
                        textPaint2.setTextSize(12);

                        Rect rect1 = new Rect();
                        Rect rect2 = new Rect();
                        Rect rect3 = new Rect();
                        Rect rect4 = new Rect();
                        textPaint1.getTextBounds(text1, 0, text1.length(), rect1);
                        textPaint1.getTextBounds(text2, 0, text2.length(), rect2);
                        textPaint1.getTextBounds(text3, 0, text3.length(), rect3);
                        textPaint1.getTextBounds(text4, 0, text4.length(), rect4);

                        // The bubble is as wide as the widest of the three address lines. The
                        // Directions text is measured only to right-align it.
                        int textWidth = Math.max(rect1.width(),
                                Math.max(rect2.width(), rect3.width()));
                        // The line height for every row comes from the second line's bounds.
                        int textHeight = rect2.height();
                        // Twice the width of "8". It serves as the corner radius, the inner
                        // padding and the width of the pointer.
                        int rounder = (int) textPaint1.measureText("8") << 1;
                        int pointerHeight = 20;
                        // Three text lines plus the Directions row. When the first line is empty
                        // but the third is not, one row is dropped and the remaining lines move
                        // up.
                        int textRows = 4;

                        if (text1.equals("") && !text3.equals("")) {
                            textRows = 3;
                        }

                        // Example: textWidth 88 and rounder 14 give width 116. With textHeight 10
                        // and 4 rows, the height is 40 + 28 + 5 = 73.
                        int bubbleWidth = textWidth + (rounder << 1);
                        int bubbleHeight = (textHeight * textRows) + (rounder << 1) + 5;

                        // Underscores become spaces only after measuring, so the padding widens
                        // the bubble but is drawn as blanks. Underscores in the address itself
                        // also become spaces.
                        text1 = text1.replace("_", " ");
                        text2 = text2.replace("_", " ");
                        text3 = text3.replace("_", " ");

                        // Converts to pixel coordinate.
                        float[] longLatInPixel = PointUtilities.longlatToPixel(_bubbleLongitude,
                                _bubbleLatitude, _mapManager.getLevel());
                        // This is the map pixel of the bubble's point, where the pointer's tip
                        // goes.
                        float edgeBottomX = longLatInPixel[0];
                        float edgeBottomY = longLatInPixel[1];

                        // From map coordinate to bubble coordinate.
                        mapX = _mapManager.getCentreX();
                        mapY = _mapManager.getCentreY();

                        // Map pixel to screen: the offset from the manager's centre is added to
                        // the view's centre.
                        edgeBottomX = (getWidth() >> 1) + (edgeBottomX - mapX);
                        edgeBottomY = (getHeight() >> 1) + (edgeBottomY - mapY);

                        Paint fillPaint = new Paint();
                        fillPaint.setARGB(255, 255, 255, 255);
                        fillPaint.setStyle(Paint.Style.FILL);
                        fillPaint.setAntiAlias(true);

                        RectF bubbleRect = new RectF();
                        // The rectangle is centred horizontally on the point, and its bottom edge
                        // sits pointerHeight above the point.
                        bubbleRect.set(edgeBottomX - (bubbleWidth >> 1), edgeBottomY - bubbleHeight
                                - pointerHeight, (bubbleWidth >> 1) + edgeBottomX, edgeBottomY
                                - pointerHeight);

                        // Create a path connecting the 3 vertices of the
                        // triangle.
                        Path trianglePath = new Path();
                        // A right triangle with its tip on the point, its vertical edge at the
                        // point's x, and its top edge, rounder wide, meeting the bubble's bottom.
                        trianglePath.moveTo(edgeBottomX, edgeBottomY);
                        trianglePath.lineTo(edgeBottomX, edgeBottomY - pointerHeight);
                        trianglePath.lineTo(rounder + edgeBottomX, edgeBottomY - pointerHeight);
                        trianglePath.lineTo(edgeBottomX, edgeBottomY);

                        // The shapes are filled first and stroked in black further down, so the
                        // outline sits over the fill.
                        _bufferCanvas.drawRoundRect(bubbleRect, rounder, rounder, fillPaint);
                        _bufferCanvas.drawPath(trianglePath, fillPaint);

                        _bufferCanvas.drawText(text1, edgeBottomX - (bubbleWidth >> 1) + rounder,
                                edgeBottomY - bubbleHeight - pointerHeight + rounder + textHeight,
                                textPaint1);
                        // Baselines are measured from the bubble top plus padding: text1 at one
                        // line, text2 at (rows - 2) lines plus (rows - 3) * 5 px, and text3 at
                        // (rows - 1) lines plus (rows - 2) * 5 px. With 4 rows, text2 and text3
                        // sit at 2h + 5 and 3h + 10; with 3 rows, text2 takes text1's baseline h
                        // and text3 sits at 2h + 5.
                        _bufferCanvas.drawText(text2, edgeBottomX - (bubbleWidth >> 1) + rounder,
                                edgeBottomY - bubbleHeight - pointerHeight + rounder + (textRows - 2)
                                        * textHeight + (textRows - 3) * 5, textPaint1);
                        _bufferCanvas.drawText(text3, edgeBottomX - (bubbleWidth >> 1) + rounder,
                                edgeBottomY - bubbleHeight - pointerHeight + rounder + (textRows - 1)
                                        * textHeight + (textRows - 2) * 5, textPaint1);

                        // Directions is drawn in blue on the last row, right-aligned against the
                        // inner padding.
                        _bufferCanvas.drawText(text4, (bubbleWidth >> 1) + edgeBottomX - rounder
                                - rect4.width(), edgeBottomY - bubbleHeight - pointerHeight
                                + rounder + (textHeight * textRows) + (textRows - 1) * 5,
                                textPaint2);
                        // _directionY is the text baseline, so the hit test in onSingleTapUp
                        // extends upward from it by the text height.
                        _directionX = (bubbleWidth >> 1) + edgeBottomX - rounder - rect4.width();
                        _directionY = edgeBottomY - bubbleHeight - pointerHeight + rounder
                                + (textHeight * textRows) + (textRows - 1) * 5;
                        _directionWidth = rect4.width();
                        _directionHeight = rect4.height();

                        fillPaint.setARGB(255, 0, 0, 0);
                        fillPaint.setStrokeWidth(2);
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setAntiAlias(true);

                        _bufferCanvas.drawRoundRect(bubbleRect, rounder, rounder, fillPaint);
                        _bufferCanvas.drawPath(trianglePath, fillPaint);
                    }
                }

                // The amenity bubble is drawn whenever a selected amenity is stored, independently
                // of the address bubble.
                if ((_selectedAmenityLongitude != -1) && (_selectedAmenityLatitude != -1)) {
                    // Distance is measured from the map centre, not from the GPS fix, and is
                    // recalculated on every redraw as the map moves.
                    double[] longlat = PointUtilities.pixelToLonglat(MapManager.getInstance()
                            .getCentreX(), MapManager.getInstance().getCentreY(), MapManager
                            .getInstance().getLevel());
                    double distance = PointUtilities.distanceBetweenTwoPoints(longlat[0],
                            longlat[1], _selectedAmenityLongitude, _selectedAmenityLatitude);

                    // _amenityText ends with a newline, so after splitting the distance becomes
                    // the last line.
                    String amenityBubbleText = _amenityText + "Distance: "
                            + String.format("%.2f", distance) + " km(s)";
                    String[] splittedBubbleText = amenityBubbleText.split("\n");

                    Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

                    Paint textPaint = new Paint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTypeface(font);
                    textPaint.setTextSize(12);

                    Rect rect = new Rect();
                    // The bubble's width and line height both come from the bounds of its widest
                    // line.
                    textPaint.getTextBounds(splittedBubbleText[0], 0,
                            splittedBubbleText[0].length(), rect);

                    for (int idx = 1; idx < splittedBubbleText.length; idx++) {
                        Rect rect2 = new Rect();
                        textPaint.getTextBounds(splittedBubbleText[idx], 0,
                                splittedBubbleText[idx].length(), rect2);

                        if (rect2.width() > rect.width())
                            rect = rect2;
                    }

                    int textWidth = rect.width();
                    int textHeight = rect.height();
                    int rounder = (int) textPaint.measureText("8") << 1;
                    int pointerHeight = 20;

                    int bubbleWidth = textWidth + (rounder << 1);
                    // Each line takes its height plus 3 px. Example: 5 lines of height 10 with
                    // rounder 14 give 65 + 28 = 93.
                    int bubbleHeight = (textHeight + 3) * splittedBubbleText.length
                            + (rounder << 1);

                    // Converts to pixel coordinate.
                    float[] longLatInPixel = PointUtilities.longlatToPixel(_selectedAmenityLongitude,
                            _selectedAmenityLatitude, _mapManager.getLevel());
                    // Map pixel of the amenity itself, so the pointer tip marks the amenity rather
                    // than the map centre.
                    float edgeBottomX = longLatInPixel[0];
                    float edgeBottomY = longLatInPixel[1];

                    // From map coordinate to bubble coordinate.
                    mapX = _mapManager.getCentreX();
                    mapY = _mapManager.getCentreY();

                    edgeBottomX = (getWidth() >> 1) + (edgeBottomX - mapX);
                    edgeBottomY = (getHeight() >> 1) + (edgeBottomY - mapY);

                    Paint fillPaint = new Paint();
                    fillPaint.setARGB(255, 255, 255, 255);
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setAntiAlias(true);

                    RectF bubbleRect = new RectF();
                    bubbleRect.set(edgeBottomX - (bubbleWidth >> 1), edgeBottomY - bubbleHeight
                            - pointerHeight, (bubbleWidth >> 1) + edgeBottomX, edgeBottomY
                            - pointerHeight);

                    // Create a path connecting the 3 vertices of the triangle.
                    Path trianglePath = new Path();
                    trianglePath.moveTo(edgeBottomX, edgeBottomY);
                    trianglePath.lineTo(edgeBottomX, edgeBottomY - pointerHeight);
                    trianglePath.lineTo(rounder + edgeBottomX, edgeBottomY - pointerHeight);
                    trianglePath.lineTo(edgeBottomX, edgeBottomY);

                    _bufferCanvas.drawRoundRect(bubbleRect, rounder, rounder, fillPaint);
                    _bufferCanvas.drawPath(trianglePath, fillPaint);

                    for (int idx = 0; idx < splittedBubbleText.length; idx++) {
                        // The baseline of line idx is (textHeight + 3) * (idx + 1) below the top
                        // padding, raised by 5 px.
                        _bufferCanvas.drawText(splittedBubbleText[idx], edgeBottomX
                                - (bubbleWidth >> 1) + rounder, edgeBottomY - bubbleHeight
                                - pointerHeight + rounder - 5 + (textHeight + 3) * (idx + 1),
                                textPaint);
                    }

                    fillPaint.setARGB(255, 0, 0, 0);
                    fillPaint.setStrokeWidth(2);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setAntiAlias(true);

                    _bufferCanvas.drawRoundRect(bubbleRect, rounder, rounder, fillPaint);
                    _bufferCanvas.drawPath(trianglePath, fillPaint);
                }

                /*
                 * Renders routing information if it's active.
                 */
                if ((_routingActivated) && (!_panning)) {
                    // The route and both markers are not drawn while _panning is set, which
                    // includes pinches because onScaleBegin sets it.
                    Paint routePaint = new Paint();
                    routePaint.setColor(Color.BLUE);
                    routePaint.setStrokeWidth(5);
                    routePaint.setAntiAlias(true);

                    // Any failure in this block, such as no collected points, is logged. The A and
                    // B markers below are still drawn.
                    try {
                        ArrayList<PointD> points = null;
                        // Simplified points are used when present; otherwise the full decoded
                        // list.
                        if (_simplifiedPoints != null)
                            points = _simplifiedPoints;
                        else
                            points = _points;

                        int pointsQty = points.size();
                        // One segment is drawn per adjacent pair, so a list with fewer than two
                        // points draws no line.
                        for (int index = 0; index < (pointsQty - 1); index++) {
                            PointD point = points.get(index);
                            PointD nextPoint = points.get(index + 1);

                            float[] pointXY = PointUtilities.longlatToPixel(point.x, point.y,
                                    _mapManager.getLevel());
                            float[] nextPointXY = PointUtilities.longlatToPixel(nextPoint.x,
                                    nextPoint.y, _mapManager.getLevel());

                            mapX = _mapManager.getCentreX();
                            mapY = _mapManager.getCentreY();

                            float pointWayX = (getWidth() >> 1) + (pointXY[0] - mapX);
                            float pointWayY = (getHeight() >> 1) + (pointXY[1] - mapY);
                            float nextPointWayX = (getWidth() >> 1) + (nextPointXY[0] - mapX);
                            float nextPointWayY = (getHeight() >> 1) + (nextPointXY[1] - mapY);

                            _bufferCanvas.drawLine(pointWayX, pointWayY, nextPointWayX,
                                    nextPointWayY, routePaint);
                        }

                        // Each step start gets a black 5 px dot with a white 3 px centre. The
                        // positions are read from the stored JSON on every redraw.
                        JSONArray routesJson = _routeJson.getJSONArray("routes");
                        for (int index = 0; index < routesJson.length(); index++) {
                            JSONObject routeJson = routesJson.getJSONObject(index);

                            JSONArray legsJson = routeJson.getJSONArray("legs");
                            JSONObject legJson = legsJson.getJSONObject(0);
                            JSONArray stepsJson = legJson.getJSONArray("steps");
                            for (int idx = 0; idx < stepsJson.length(); idx++) {
                                JSONObject directionJson = stepsJson.getJSONObject(idx);
                                JSONObject startLocationJson = directionJson
                                        .getJSONObject("start_location");

                                double startLongitude = startLocationJson.getDouble("lng");
                                double startLatitude = startLocationJson.getDouble("lat");

                                float[] startXY = PointUtilities.longlatToPixel(startLongitude,
                                        startLatitude, _mapManager.getLevel());
                                float radius = 5f;
                                float centreX = _mapManager.getCentreX();
                                float centreY = _mapManager.getCentreY();

                                Paint routePointPaint = new Paint();
                                routePointPaint.setARGB(255, 0, 0, 0);
                                float startX = (getWidth() >> 1) + (startXY[0] - centreX);
                                float startY = (getHeight() >> 1) + (startXY[1] - centreY);
                                _bufferCanvas.drawCircle(startX, startY, radius, routePointPaint);

                                radius = 3f;
                                routePointPaint.setARGB(255, 255, 255, 255);
                                _bufferCanvas.drawCircle(startX, startY, radius, routePointPaint);
                            }
                        }
                    } catch (Exception ex) {
                        System.err.println("Routing Error: " + ex.getMessage());
                    }

                    // A marker is drawn only when its fixed flag is set. In this class only
                    // _parseRoutingData sets the flags, while the position setters clear them.
                    if ((_hasFixedStartRoutingPosition) && (_routingStartPosition != null)) {
                        float centreX = _mapManager.getCentreX();
                        float centreY = _mapManager.getCentreY();

                        float[] longLatInPixel = PointUtilities.longlatToPixel(
                                _routingStartPosition[0], _routingStartPosition[1],
                                _mapManager.getLevel());
                        float edgeBottomX = longLatInPixel[0];
                        float edgeBottomY = longLatInPixel[1];

                        float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                        edgeBottomLeftX -= _aPointer.getWidth() >> 1;
                        float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                        // The A pin's bottom centre sits on the route start, like the amenity
                        // icons. The B pin below is placed the same way.
                        edgeBottomLeftY -= _aPointer.getHeight();

                        _bufferCanvas.drawBitmap(_aPointer, edgeBottomLeftX, edgeBottomLeftY,
                                new Paint());
                    }

                    if ((_hasFixedEndRoutingPosition) && (_routingEndPosition != null)) {
                        float centreX = _mapManager.getCentreX();
                        float centreY = _mapManager.getCentreY();

                        float[] longLatInPixel = PointUtilities.longlatToPixel(
                                _routingEndPosition[0], _routingEndPosition[1],
                                _mapManager.getLevel());
                        float edgeBottomX = longLatInPixel[0];
                        float edgeBottomY = longLatInPixel[1];

                        float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                        edgeBottomLeftX -= _bPointer.getWidth() >> 1;
                        float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                        edgeBottomLeftY -= _bPointer.getHeight();

                        _bufferCanvas.drawBitmap(_bPointer, edgeBottomLeftX, edgeBottomLeftY,
                                new Paint());
                    }
                }

                // The finished buffer is copied onto the displayed bitmap in one call. Callers
                // then invalidate so the view shows it.
                _canvas.drawBitmap(_bufferBitmap, 0, 0, new Paint());
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The superclass result is ignored. This method returns true for every event, so the view
        // keeps receiving the rest of the gesture.
        super.onTouchEvent(event);

        /*
         * When a pan ends, download the tiles for the new position.
         */
        if ((event.getAction() == MotionEvent.ACTION_UP) && (_panning)) {
            // This runs before the detectors see the up event, so they observe _panning as already
            // false.
            _panning = false;

            _startDownloadImageThread();
        }

        // Both detectors are used without a null check. setGestureDetector and
        // setScaleGestureDetector must be called before the first touch.
        _detector.onTouchEvent(event);
        _scaleDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Shows bubble. The parent activity should call this to display the desired
     * text string in that bubble.
     * 
     * @param text
     *            comma separated bubble text
     * @param longitude
     *            the bubble's longitude
     * @param latitude
     *            the bubble's latitude
     */
    public void showBubble(String text, double longitude, double latitude) {
        // The text must split into exactly three comma-separated parts to be drawn.
        _bubbleText = text;
        _showBubble = true;

        _bubbleLongitude = longitude;
        _bubbleLatitude = latitude;

        refreshMapView();
        invalidate();
    }

    /**
     * Hides the bubble.
     */
    public void hideBubble() {
        // Only clears the flag. The bubble stays on screen until the next refreshMapView and
        // invalidate.
        _showBubble = false;
    }

    /**
     * Sets the street view ID.
     * 
     * @param svId
     *            the street view ID
     */
    public void setSvId(int svId) {
        _svId = svId;
    }

    /**
     * Gets the street view ID.
     * 
     * @return the street view ID
     */
    public int getSvId() {
        return _svId;
    }

    /**
     * Sets whether the GPS location is shown on the map.
     * 
     * @param gpsActivated
     *            true to show the GPS location
     */
    public void setGpsActivated(boolean gpsActivated) {
        // Turning GPS off hides the retrieval indicator on this redraw. Turning it on shows the
        // indicator until the first fix is stored.
        this._gpsActivated = gpsActivated;
        refreshMapView();
        invalidate();
    }

    /**
     * Gets the activated state of the GPS.
     * 
     * @return true if the GPS location is shown
     */
    public boolean isGpsActivated() {
        return _gpsActivated;
    }

    /**
     * Sets whether the map follows the GPS location, and centres the map on the
     * last fix if there is one.
     * 
     * @param centreGps
     *            true to follow the GPS location
     */
    public void setCentreGps(boolean centreGps) {
        this._centreGps = centreGps;

        if (_gpsFixedRetrieved)
            _mapManager.goToPosition(_gpsLongitude, _gpsLatitude, _mapManager.getLevel());
    }

    /**
     * Sets whether tapping the map picks a location and shows its reverse
     * geocoded address in a bubble, available through getBubbleText().
     * 
     * @param pickMode
     *            true to enable pick mode
     */
    public void setPickMode(boolean pickMode) {
        this._pickMode = pickMode;
    }

    /**
     * Determines whether or not this map view is on pick mode. See setPickMode
     * method for more information.
     * 
     * @return true if pick mode is on
     */
    public boolean isPickMode() {
        return _pickMode;
    }

    /**
     * Renders the given route on the map, or removes the route if null.
     * 
     * @param routeJson
     *            the routing response
     */
    public void drawRouting(JSONObject routeJson) {
        // The given object is kept by reference; the view holds no copy.
        _routeJson = null;
        _routeJson = routeJson;

        _routingActivated = (routeJson != null);

        // The flags are cleared before parsing so the new route fixes fresh A and B positions and
        // fits the view again.
        _hasFixedStartRoutingPosition = false;
        _hasFixedEndRoutingPosition = false;

        if (routeJson != null) {
            // Order matters: parsing fills the steps and fixes the markers, and then the polyline
            // is decoded into _points for the redraw.
            _simplifiedPoints = null;
            _parseRoutingData(routeJson);

            try {
                // A JSON error while collecting is ignored. The redraw then shows whatever points
                // were gathered.
                _collectPolyline();
            } catch (JSONException e) {
            }
        }
        else {
            // Without a route, the directions list and summary are dropped, so getSteps and
            // getRoutingText return null.
            _steps = null;
            _routingText = null;
        }

        refreshMapView();
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * Gets whether or not the GPS information is centred on the view.
     * 
     * @return true if the map follows the GPS location
     */
    public boolean isCentreGps() {
        return _centreGps;
    }

    /**
     * The address of the picked location.
     * 
     * @return the bubble text
     */
    public String getBubbleText() {
        return _bubbleText;
    }

    /**
     * The coordinate of user's last touching point. This is based on the actual
     * map coordinate.
     * 
     * @return the map pixel coordinate
     */
    public float[] getTouchPoint() {
        // Example: view 480x800, last touch (300, 350), map centre (5000, 7000). The result is
        // (5000 + 60, 7000 - 50) = (5060, 6950) in map pixels at the current level.
        int viewCentreX = getWidth() >> 1;
        int viewCentreY = getHeight() >> 1;

        float diffX = _startMouseX - viewCentreX;
        float diffY = _startMouseY - viewCentreY;

        float realMouseX = _mapManager.getCentreX() + diffX;
        float realMouseY = _mapManager.getCentreY() + diffY;

        return new float[] { realMouseX, realMouseY };
    }

    /**
     * Gets the last GPS fixed location.
     * 
     * @return longitude and latitude, or null if there is no fix
     */
    public double[] getGpsLongLat() {
        // Returns a new array on each call, and null until the first fix is recorded.
        return (_gpsFixedRetrieved ? new double[] { _gpsLongitude, _gpsLatitude } : null);
    }

    /**
     * Gets whether or not the map is currently rendering map dragging action.
     * 
     * @return true while panning
     */
    public boolean isPanning() {
        return _panning;
    }

    /**
     * Gets the step-by-step directions; each entry is an HTML instruction
     * followed by "#longitude,latitude".
     * 
     * @return the steps
     */
    public ArrayList<String> getSteps() {
        return _steps;
    }

    /**
     * Gets the routing duration, distance and copyright text.
     * 
     * @return the routing text
     */
    public String getRoutingText() {
        return _routingText;
    }

    /**
     * Clears the map.
     */
    public void clearMap() {
        /*
         * Hides the current bubble and the route. Also removes amenities and
         * bookmarks from the map.
         */
        hideBubble();
        // drawRouting(null) and each position setter redraw the view. The layers are then switched
        // off in the LayerManager singleton, and the method ends with postInvalidate.
        drawRouting(null);
        setStartRoutingPosition(null);
        setEndRoutingPosition(null);

        LayerManager.getInstance().setPoiLayerActive(false);
        LayerManager.getInstance().setBookmarkLayerActive(false);

        postInvalidate();
    }

    /**
     * Sets the starting position of routing.
     * 
     * @param startPosition
     *            longitude and latitude
     */
    public void setStartRoutingPosition(double[] startPosition) {
        // Clearing the fixed flag means the position set here is not drawn as the A marker until a
        // route parse fixes it again. Passing null removes it.
        _hasFixedStartRoutingPosition = false;
        _routingStartPosition = startPosition;

        refreshMapView();
        invalidate();
    }

    /**
     * Gets the starting position of routing.
     * 
     * @return longitude and latitude
     */
    public double[] getStartRoutingPosition() {
        return _routingStartPosition;
    }

    /**
     * Gets whether or not the starting position has been fixed, so that it is
     * rendered at its longitude and latitude.
     * 
     * @return true if fixed
     */
    public boolean hasFixedStartRoutingPosition() {
        return _hasFixedStartRoutingPosition;
    }

    /**
     * Sets the destination position of routing.
     * 
     * @param endPosition
     *            longitude and latitude
     */
    public void setEndRoutingPosition(double[] endPosition) {
        _hasFixedEndRoutingPosition = false;
        _routingEndPosition = endPosition;

        refreshMapView();
        invalidate();
    }

    /**
     * Gets the destination position of routing.
     * 
     * @return longitude and latitude
     */
    public double[] getEndRoutingPosition() {
        return _routingEndPosition;
    }

    /**
     * Gets whether or not the end position has been fixed, so that it is
     * rendered at its longitude and latitude.
     * 
     * @return true if fixed
     */
    public boolean hasFixedEndRoutingPosition() {
        return _hasFixedEndRoutingPosition;
    }

    /**
     * Hides the amenity bubble.
     */
    public void hideAmenityBubble() {
        // Resetting both coordinates to -1 is what stops the bubble from being drawn. This calls
        // refreshMapView but not invalidate.
        _amenityText = null;
        _selectedAmenityLongitude = -1;
        _selectedAmenityLatitude = -1;

        refreshMapView();
    }

    /**
     * onTouchEvent forwards every event to this detector, so it must be set before touches arrive.
     */
    public void setGestureDetector(GestureDetector detector) {
        _detector = detector;
    }

    public void setScaleGestureDetector(ScaleGestureDetector detector) {
        _scaleDetector = detector;
    }

    public void setUseMyLocationAsDirectionOrigin(boolean useMyLocationAsDirectionOrigin) {
        this._useMyLocationAsDirectionOrigin = useMyLocationAsDirectionOrigin;
    }

    public boolean isUsingMyLocationAsDirectionOrigin() {
        return _useMyLocationAsDirectionOrigin;
    }

    public boolean shouldShowLayerContextMenu() {
        return _shouldShowLayerContextMenu;
    }

    public void setShouldShowLayerContextMenu(boolean shouldShowLayerContextMenu) {
        this._shouldShowLayerContextMenu = shouldShowLayerContextMenu;
    }

    /**
     * Redraws the tiles after the manager reports it has finished the buffered images.
     */
    @Override
    public void downloadMapImageFromBufferFinished() {
        refreshMapView();
        postInvalidate();
    }

    @Override
    public void downloadMapImagesDone() {
        // Ends the loading state started by _startDownloadImageThread and hides the indicator.
        _loading = false;

        if (_sdMap instanceof SDMapActivity)
            ((SDMapActivity) _sdMap).layoutLoading(getWidth(), getHeight(), _loading);

        refreshMapView();
        postInvalidate();
    }

    /**
     * A single buffered image causes no redraw; only the finished batch does.
     */
    @Override
    public void mapImageDownloadedFromBuffer(MapImage mapImage) {

    }

    @Override
    public void mapImageDownloaded(MapImage mapImage) {
        // Each downloaded tile keeps the loading indicator on and draws the tiles received so far.
        _loading = true;

        if (_sdMap instanceof SDMapActivity)
            ((SDMapActivity) _sdMap).layoutLoading(getWidth(), getHeight(), _loading);

        refreshMapView();
        postInvalidate();
    }

    @Override
    public void mapLevelChanged(int previousLevel, int newLevel) {
        // Posted to the handler so the activity layout and the new download run on the handler's
        // thread, whichever thread reports the change.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_sdMap instanceof SDMapActivity)
                    ((SDMapActivity) _sdMap).layoutComponents(getWidth(), getHeight());

                _startDownloadImageThread();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are ignored while the GPS display is off. The bounds check treats MIN_VERTEX_X
        // and MAX_VERTEX_X as the longitude limits, MAX_VERTEX_Y as the lower latitude limit and
        // MIN_VERTEX_Y as the upper one.
        if (_gpsActivated) {
            /*
             * Check if position is within the Australian territory.
             */
            if ((location.getLongitude() < MapManager.MIN_VERTEX_X)
                    || (location.getLongitude() > MapManager.MAX_VERTEX_X)
                    || (location.getLatitude() < MapManager.MAX_VERTEX_Y)
                    || (location.getLatitude() > MapManager.MIN_VERTEX_Y)) {
                /*
                 * Only show the dialog if the context is the main activity
                 * and it is not finishing.
                 */
                if ((_sdMap instanceof SDMapActivity) && (!((SDMapActivity) _sdMap).isFinishing())) {
                    // The dialog is built only when the context is the map activity and that
                    // activity is not finishing.
                    AlertDialog alert = new AlertDialog.Builder(_sdMap).create();
                    alert.setTitle(R.string.appName);
                    alert.setMessage("This feature won't work outside Australian territory.\nDisabling Location feature now");
                    alert.show();
                }

                // Removing updates stops further callbacks to this listener. Setting _gpsActivated
                // to false also makes any late callback return at once.
                LocationManager locationManager = (LocationManager) _sdMap
                        .getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(this);
                _gpsActivated = false;

                refreshMapView();
                postInvalidate();
            } else {
                // A fix with the same coordinates as the stored one changes nothing and causes no
                // redraw.
                if (!(_gpsLongitude == location.getLongitude())
                        || !(_gpsLatitude == location.getLatitude())) {
                    // This is set even when the provider rule below keeps the old data. In that
                    // case the map is still recentred on the stored fix.
                    _gpsFixedRetrieved = true;

                    /*
                     * A network fix only replaces a GPS fix if it is at least
                     * five minutes newer.
                     */
                    if (location.getProvider().equals("network")) {
                        // Example: with a stored gps fix at time T, a network fix at T + 120000 ms
                        // is ignored and one at T + 300000 ms replaces it.
                        if ((_locationProvider != null) && (_locationProvider.equals("gps"))) {
                            // 5 * 60 * 1000 = 300000 ms. Location times are milliseconds since the
                            // epoch.
                            if (location.getTime() - _lastLocationRetrieved >= (5 * 60 * 1000)) {
                                _setLocationData(location);
                            }
                        } else {
                            _setLocationData(location);
                        }
                    } else {
                        _setLocationData(location);
                    }

                    // In following mode the shared map centre moves to the fix. Otherwise the view
                    // is redrawn here with the marker at its new position.
                    if (_centreGps)
                        _mapManager.goToPosition(_gpsLongitude, _gpsLatitude,
                                _mapManager.getLevel());
                    else {
                        refreshMapView();
                        postInvalidate();
                    }

                    // The activity lays out its components again after every changed fix.
                    if (_sdMap instanceof SDMapActivity)
                        ((SDMapActivity) _sdMap).layoutComponents(getWidth(), getHeight());
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // One level up per double tap. Returning true consumes the double tap.
        _mapManager.increaseLevel();

        /*
         * Zooming in turns the GPS display off.
         */
        setGpsActivated(false);

        refreshMapView();
        invalidate();

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (_pickMode) {
            // A three-part placeholder is set so the bubble is drawn at once, until the background
            // lookup replaces it.
            _showBubble = true;
            _bubbleText = "Retrieving,Location,...";

            float mouseX = event.getX();
            float mouseY = event.getY();
            // The tap's offset from the view centre is added to the map centre to get its map
            // pixel, which is then converted to longitude and latitude.
            float centreX = getWidth() / 2f;
            float centreY = getHeight() / 2f;
            float diffX = mouseX - centreX;
            float diffY = mouseY - centreY;
            float selectedX = _mapManager.getCentreX() + diffX;
            float selectedY = _mapManager.getCentreY() + diffY;
            double[] longlat = PointUtilities.pixelToLonglat(selectedX, selectedY,
                    _mapManager.getLevel());
            _bubbleLongitude = longlat[0];
            _bubbleLatitude = longlat[1];

            // The network lookup runs off the UI thread and posts its own redraw when done. It
            // reads the bubble fields when the thread runs.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _reverseGeocode(_bubbleLongitude, _bubbleLatitude);
                }
            });
            thread.start();

            refreshMapView();
            invalidate();
        }

        // Returning false leaves the tap unconsumed.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Every gesture begins by recording the touch point. It is the reference for the first
        // scroll delta and for getTouchPoint.
        _startMouseX = event.getX();
        _startMouseY = event.getY();

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent event, float velocityX, float velocityY) {
        // Flings are consumed without moving the map.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // A long press only records its position, for getTouchPoint.
        _startMouseX = event.getX();
        _startMouseY = event.getY();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        // The delta is measured from the last point recorded by this view, not from the detector's
        // distance values. Example: a finger moving from x 100 to 130 gives diffX 30, and dragMap
        // receives -30.
        float diffX = event.getX() - _startMouseX;
        float diffY = event.getY() - _startMouseY;

        _mapManager.dragMap(-diffX, -diffY);

        // Any drag stops the map from following the GPS fix.
        _centreGps = false;

        _startMouseX = event.getX();
        _startMouseY = event.getY();

        // No tiles are downloaded while scrolling. onTouchEvent starts the download when the
        // finger lifts.
        _panning = true;

        refreshMapView();
        invalidate();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        float mouseX = event.getX();
        float mouseY = event.getY();

        // Taps are hit-tested only when no pan is active.
        if (!_panning) {
            /*
             * We check if the POI layer is active only when we are not in the
             * process of map panning; this to avoid needless execution.
             */
            boolean handled = false;

            LayerManager layerManager = LayerManager.getInstance();

            // The amenity layer takes precedence: bookmarks are hit-tested only when it is off.
            if (layerManager.isPoiLayerActive()) {
                boolean onIcon = false;
                ArrayList<Amenity> amenities = SearchAmenityManager.getInstance()
                        .getLastSearchResult();
                Bitmap bitmap = null;

                if (SearchAmenityManager.getInstance().getLastCategoryOrder() != -1) {
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            _amenityBitmapResourceIds[SearchAmenityManager.getInstance()
                                    .getLastCategoryOrder()]);
                } else {
                    // Without a category no icon is drawn, so none is hit.
                    amenities = new ArrayList<Amenity>();
                }

                for (Amenity amenity : amenities) {
                    float centreX = _mapManager.getCentreX();
                    float centreY = _mapManager.getCentreY();

                    double longitude = amenity.getLongitude();
                    double latitude = amenity.getLatitude();
                    float[] longLatInPixel = PointUtilities.longlatToPixel(longitude, latitude,
                            MapManager.getInstance().getLevel());
                    float edgeBottomX = longLatInPixel[0];
                    float edgeBottomY = longLatInPixel[1];

                    // This is the same rectangle as the drawn icon, with its bottom centre on the
                    // amenity's point. Touches exactly on an edge count as hits.
                    float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                    edgeBottomLeftX -= bitmap.getWidth() >> 1;
                    float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                    edgeBottomLeftY -= bitmap.getHeight();

                    /*
                     * Gets the amenities info if the user clicks on it.
                     */
                    if ((mouseX >= edgeBottomLeftX)
                            && (mouseX <= (edgeBottomLeftX + bitmap.getWidth()))
                            && (mouseY >= edgeBottomLeftY)
                            && (mouseY <= (edgeBottomLeftY + bitmap.getHeight()))) {
                        onIcon = true;
                        handled = true;

                        _selectedAmenityLongitude = amenity.getLongitude();
                        _selectedAmenityLatitude = amenity.getLatitude();

                        // Builds one line each for category, name and address, then an optional
                        // phone and fax line and optional email and website lines. Values that are
                        // empty or the text "null" are skipped.
                        StringBuilder builder = new StringBuilder();
                        builder.append(amenity.getCategory() + "\n");
                        // Html.fromHtml turns the name markup into styled text, and string
                        // concatenation keeps only its characters.
                        builder.append(Html.fromHtml("<bold>" + amenity.getName() + "</bold>")
                                + "\n");
                        builder.append(amenity.getAddress() + "\n");
                        if (!(amenity.getPhone().equals(""))
                                && !(amenity.getPhone().equals("null"))) {
                            builder.append("P. " + amenity.getPhone());
                        }
                        if (!(amenity.getFax().equals("")) && !(amenity.getFax().equals("null"))) {
                            builder.append(" F. " + amenity.getFax());
                        }
                        // && binds tighter than ||, so the newline is added if either the phone or
                        // the fax was written.
                        if (!(amenity.getPhone().equals("")) && !(amenity.getPhone().equals("null"))
                                || !(amenity.getFax().equals(""))
                                && !(amenity.getFax().equals("null"))) {
                            builder.append("\n");
                        }
                        if (!(amenity.getEmail().equals(""))
                                && !(amenity.getEmail().equals("null"))) {
                            builder.append(amenity.getEmail() + "\n");
                        }
                        if (!(amenity.getWebsite().equals(""))
                                && !(amenity.getWebsite().equals("null"))) {
                            builder.append(amenity.getWebsite() + "\n");
                        }
                        _amenityText = builder.toString();

                        refreshMapView();
                        invalidate();

                        // Only the first amenity hit is shown.
                        break;
                    }
                }

                /*
                 * Resets the amenity coordinates holder.
                 */
                if (!onIcon) {
                    // A tap on the POI layer that misses every icon closes the amenity bubble.
                    _selectedAmenityLongitude = -1;
                    _selectedAmenityLatitude = -1;

                    refreshMapView();
                    invalidate();
                }
            } else if (layerManager.isBookmarkLayerActive()) {
                ArrayList<Bookmark> bookmarks = BookmarkManager.getInstance().getBookmarks();

                for (Bookmark bookmark : bookmarks) {
                    float centreX = _mapManager.getCentreX();
                    float centreY = _mapManager.getCentreY();

                    double longitude = bookmark.getLongitude();
                    double latitude = bookmark.getLatitude();
                    float[] longLatInPixel = PointUtilities.longlatToPixel(longitude, latitude,
                            MapManager.getInstance().getLevel());
                    float edgeBottomX = longLatInPixel[0];
                    float edgeBottomY = longLatInPixel[1];

                    // Bookmarks are hit-tested with a fixed 20x20 px square centred on the point,
                    // whatever the icon size.
                    float edgeBottomLeftX = (getWidth() >> 1) + (edgeBottomX - centreX);
                    edgeBottomLeftX -= 10;
                    float edgeBottomLeftY = (getHeight() >> 1) + (edgeBottomY - centreY);
                    edgeBottomLeftY -= 10;

                    /*
                     * Shows the bookmark info about the clicked mouse.
                     */
                    if ((mouseX >= edgeBottomLeftX) && (mouseX <= (edgeBottomLeftX + 20))
                            && (mouseY >= edgeBottomLeftY) && (mouseY <= (edgeBottomLeftY + 20))) {
                        // Building AlertDialog
                        AlertDialog bookmarkDialog = new AlertDialog.Builder(_sdMap).create();
                        // The dialog shows the bookmark name and closes when the user touches
                        // outside it.
                        bookmarkDialog.setMessage(bookmark.getName());
                        bookmarkDialog.setCanceledOnTouchOutside(true);
                        bookmarkDialog.show();
                        handled = true;

                        break;
                    }
                }
            }

            /*
             * If the user clicks "Directions" text, then we need to send all
             * the relevant information to the parent activity through an intent
             * to be further processed.
             */
            if (_showBubble && !handled) {
                // The Directions area comes from the last bubble redraw, padded by 5 px on every
                // side. Its top edge is the baseline minus the text height.
                if ((mouseX >= (_directionX - 5)) && (mouseX <= (_directionX + _directionWidth + 5))
                        && (mouseY >= (_directionY - _directionHeight - 5))
                        && (mouseY <= (_directionY + 5))) {
                    Bundle directionBundle = new Bundle();
                    // The destination is the bubble's point and its address text, sent to the
                    // routing activity in a bundle under "directionData".
                    directionBundle.putDouble("destinationLongitude", _bubbleLongitude);
                    directionBundle.putDouble("destinationLatitude", _bubbleLatitude);
                    directionBundle.putString("destinationText", _bubbleText);
                    directionBundle.putBoolean("useMyLocation", _useMyLocationAsDirectionOrigin);

                    Intent directionIntent = new Intent(_sdMap, RoutingDirectionActivity.class);
                    directionIntent.putExtra("directionData", directionBundle);

                    // The request code is returned to the activity with the result.
                    if (_sdMap instanceof SDMapActivity)
                        ((SDMapActivity) _sdMap).startActivityForResult(directionIntent,
                                SDMapActivity.ROUTING_REQUEST_CODE);
                }
            }
        } else {
            /*
             * A pan has just ended: apply the last drag offset and download
             * the tiles for the new position.
             */
            _panning = false;

            // Example: releasing at x 210 after a last recorded x of 200 gives dragMap(-10, ...)
            // before the download starts.
            float diffX = mouseX - _startMouseX;
            float diffY = mouseY - _startMouseY;

            _mapManager.dragMap(-diffX, -diffY);

            _startDownloadImageThread();
        }

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: a span of 200 at the start and 300 now gives a factor of 1.5.
        _scaleFactor = detector.getCurrentSpan() / _scaleSpan;

        float newWidth = getWidth() * _scaleFactor;
        float newHeight = getHeight() * _scaleFactor;

        /*
         * Calculates the differences of both sides that are needs to be
         * re-positioned.
         */
        float diffX = (newWidth - getWidth()) / 2.0f;
        float diffY = (newHeight - getHeight()) / 2.0f;

        Matrix m = new Matrix();
        m.postScale(_scaleFactor, _scaleFactor);
        // Scaling from the origin and then shifting back by half the growth keeps the view centre
        // fixed. Example: width 480 at factor 1.5 grows to 720, diffX is 120, and x 240 maps to
        // 360 - 120 = 240.
        m.postTranslate(-diffX, -diffY);

        // Only the displayed bitmap is scaled, as a preview. The map level changes when the
        // gesture ends.
        setImageMatrix(m);
        setScaleType(ScaleType.MATRIX);

        invalidate();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _scaleSpan = detector.getCurrentSpan();

        // Marking a pan hides the route during the pinch.
        _panning = true;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        /*
         * Save the last scale factor since we will reset it and change the map
         * level.
         */
        float scaleFactor = _scaleFactor;

        // An identity matrix restores the unscaled bitmap before the level switch.
        Matrix m = new Matrix();
        m.reset();

        setImageMatrix(m);
        setScaleType(ScaleType.MATRIX);
        invalidate();

        // A factor of exactly 1 falls into the shrink branch and changes nothing.
        boolean isIncreasing = scaleFactor > 1.0f;

        int currentLevel = _mapManager.getLevel();
        if (isIncreasing) {
            // One level in per 0.5 of growth, truncated. Example: factor 2.1 gives 1.1 / 0.5 =
            // 2.2, so 2 levels.
            int inc = (int) ((scaleFactor - 1) / 0.5f);
            currentLevel += inc;
        } else {
            // One level out per 0.2 of shrink, truncated. Example: factor 0.5 gives 0.5 / 0.2 =
            // 2.5, so 2 levels; factor 0.9 gives 0, so no change.
            int dec = (int) ((1 - scaleFactor) / (1 / 5.0f));
            currentLevel -= dec;
        }

        // The level is clamped to 1 through MapManager.MAX_LEVEL before the manager is asked to
        // switch.
        if (currentLevel > MapManager.MAX_LEVEL)
            currentLevel = MapManager.MAX_LEVEL;
        else if (currentLevel < 1)
            currentLevel = 1;
        _mapManager.goToLevel(currentLevel);

        // Reset so the next pinch starts from a fresh span.
        _scaleFactor = 1.0f;
        _scaleSpan = 0.0f;

        // Ends the pan state set in onScaleBegin, so the route is drawn again on the next redraw.
        _panning = false;
    }
}
