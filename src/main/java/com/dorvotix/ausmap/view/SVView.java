package com.dorvotix.ausmap.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.dorvotix.ausmap.activity.R;
import com.dorvotix.ausmap.activity.SVActivity;
import com.dorvotix.ausmap.manager.SVManager;
import com.dorvotix.ausmap.model.SVData;
import com.dorvotix.ausmap.model.SVDirection;
import com.dorvotix.ausmap.model.SVImagePart;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Displays the streetview image.
 */
public class SVView extends View {

	public static final long	serialVersionUID						= 42L;
	/**
	 * The URL for the webservice that fetchs streetview related data.<br>
	 */
	private String				_servicePath							= "http://streetview.example/service/fetchdata.php?id=";
	
	private String				_photoDate								= null;															// First part of the photo id, its date, used as image folder
	private String				_photoCounter							= null;															// Second part of the photo id, its counter, used as image folder
	private SVActivity			_svActivity								= null;															// Current activity
	private Bitmap				_arrowImage								= null;															// Navigation arrow
	private Bitmap				_doorImage								= null;															// Door image
	private Bitmap				_zoomInEnabledImage						= null;															// Zoom in button (to increase level)
	private Bitmap				_zoomOutEnabledImage					= null;															// Zoom out button (to decrease level)
	private Bitmap				_zoomInDisabledImage					= null;															// Zoom in button (to increase level)
	private Bitmap				_zoomOutDisabledImage					= null;															// Zoom out button (to decrease level)
	private ArrayList<Double>	_arrowAngles							= null;															// Arrow angles
	private ArrayList<Float>	_arrowXs								= null;															// Arrow images drawing X locations
	private ArrayList<Float>	_arrowYs								= null;															// Arrow images drawing Y locations
	private ArrayList<SVImagePart> _svImageParts						= null;															// SV image parts (360)
	private Thread				_activityCheckerThread					= null;															// Thread to check if there was any activity in the last x seconds
	private SVData				_svData									= null;															// Streetview XML data returned by webservice
	private double				_verticalAngleStep						= 0;															// Angle per pixel on the y axis of the 360 picture
	private double				_horizontalAngleStep					= 0;															// Angle per pixel on the x axis of the 360 picture
	private double				_horizontalViewAngle					= 0;															// Angle that will be used to show the 360 picture in a specific angle
	private double				_verticalViewAngle						= 0;															// Angle that will be used to show the 360 picture in a specific angle
	private boolean				_drawArrow								= true;															// Determines whether the arrow buttons should be drawn or not
	private boolean				_svImageReady							= false;														// Determines if the thumbnail has been downloaded (so that an empty screen is not shown)
	private boolean				_isInStreetView							= true;														// Is the photo id a street view one (8 leading digits)?
	private long				_lastActivityMillis						= -1;															// Stores the milliseconds value to determine the last activity time
	private int					_hideArrowAfterMillis					= 7000;															// Used to determine when the touch arrows should be hidden
	private float				_radius									= -1;															// Radius of the circle the arrows are placed on
	private float				_startMouseX							= -1;															// X mouse coordinates (at start - MouseDown)
	private float				_startMouseY							= -1;															// Y mouse coordinates (at start - MouseDown)
	private float				_drawX									= -1;															// X (left) of the current full image
	private float				_drawY									= -1;															// Y (top) of the current full image
	private float				_drawLimit								= -1;															//  this is (-) drawable X limit to display the 360 picture in order to keep the angle calculation correct
	private float				_centreArrowX							= -1;															// Centre X coordinates of the arrow
	private float				_centreArrowY							= -1;															// Centre Y coordinates of the arrow
	private float				_centreScreenX							= -1;															// Centre X coordinates of the screen
	private float				_centreScreenY							= -1;															// Centre Y coordinates of the screen
	private int					_centreImageX							= -1;															// Centre X coordinates of the complete full image
	private int					_centreImageY							= -1;															// Centre Y coordinates of the complete full image
	private int					_zoomInButtonX							= -1;
	private int					_zoomInButtonY							= -1;
	private int					_zoomOutButtonX							= -1;
	private int					_zoomOutButtonY							= -1;
	private int					_navId									= -1;
	private ExecutorService		_loader									= new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());	// Runs the loads and downloads one at a time, in order, so none rebuilds the image parts while another walks them

	/**
	 * Constructor.
	 * 
	 * @param svActivity The current activity object.
	 * @param navigationId The id of the streetview location to show.
	 */
	public SVView(SVActivity svActivity, int navigationId) {
		super(svActivity);
		_svActivity = svActivity;
		_navId = navigationId;
		_svImageParts = new ArrayList<SVImagePart>();
		_arrowAngles = new ArrayList<Double>();
		_arrowXs = new ArrayList<Float>();
		_arrowYs = new ArrayList<Float>();
		_loadActivityCheckerThread();
		_loadAll();
		_loadRestImages();
	}

	/**
	 * Loads the SV images, Thumbnail, and other data (Doors and Arrow)
	 */
	private void _loadAll() {
		// Network I/O runs off the UI thread on _loader, so the result is shown with postInvalidate.
		// The steps must stay in this order. The data gives the photo id that names the thumbnail
		// folders. The arrow pass fills the coordinate lists that the final calculation overwrites
		// by index. The radius must exist before the final calculation uses it.
		_loader.execute(new Runnable() {
			public void run() {
				// Hides the image and blocks touches while a reload runs. _loadThumbnail sets the
				// ready flag again early so thumbnails show before the arrows are computed.
				_svImageReady = false;
				_drawArrow = false;
				_loadSVData();
				// Without data, which only a first load that failed lacks, there is nothing to show.
				if (_svData == null) {
					return;
				}
				_loadThumbnail();
				_loadAndSetArrowAndDoor();
				_doFinalCalculation();
				_downloadNeededSVImage();
				_svImageReady = true;
				_drawArrow = true;
				postInvalidate();
			}
		});
	}

	/**
	 * Reads the XML data and assigns it to our universal variables.
	 */
	private void _loadSVData() {
		try {
			// Method Variables
			SVManager svManager = SVManager.getInstance();
			// The zoom level is 1-based and indexes the size tables.
			int svImageHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1] * SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];							// Height of the full image
			// Offset of the screen centre below the display's mid-line, about a quarter of the
			// part of the full image that does not fit on screen. With a full image height of 1024
			// and a display height of 480, this is (1024 - 480 - (512 - 240)) >> 1 = 136, so
			// _centreScreenY becomes 240 + 136 = 376.
			int diff = (svImageHeight - _svActivity.getWindowManager().getDefaultDisplay().getHeight() - ((svImageHeight >> 1) - (_svActivity.getWindowManager().getDefaultDisplay().getHeight() >> 1))) >> 1;

			_centreScreenX = (_svActivity.getWindowManager().getDefaultDisplay().getWidth() >> 1);
			_centreScreenY = (_svActivity.getWindowManager().getDefaultDisplay().getHeight() >> 1) + diff;

			// Run the service
			String serviceFullPath = _servicePath + _navId;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// This rejects documents that declare a DOCTYPE where the parser supports the
				// feature. Where it does not, parsing continues with only entity reference
				// expansion turned off.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ex) {
				// Parser does not support the feature
			}
			factory.setExpandEntityReferences(false);
			// Any failure in this block is only logged. If parsing fails before _svData is
			// replaced, the previous data and folders stay in use. A photo id without an
			// underscore makes substring throw after _svData has already changed, leaving the old
			// folders.
			Document document;
			try (InputStream stream = new URL(serviceFullPath).openStream()) {
				document = factory.newDocumentBuilder().parse(stream);
			}
			NamedNodeMap attributes;
			NodeList navigation;

			// Read data into temporary variables
			attributes = document.getElementsByTagName("init").item(0).getAttributes();

			// An empty attribute counts as 0. A missing attribute makes getNamedItem return null
			// and ends the whole load through the catch below.
			int initAngle = Integer.parseInt(attributes.getNamedItem("angle").getNodeValue().equals("") ? "0" : attributes.getNamedItem("angle").getNodeValue());
			int initFloor = Integer.parseInt(attributes.getNamedItem("floor").getNodeValue().equals("") ? "0" : attributes.getNamedItem("floor").getNodeValue());
			int initEntranceAngle = Integer.parseInt(attributes.getNamedItem("entranceAngle").getNodeValue().equals("") ? "0" : attributes.getNamedItem("entranceAngle").getNodeValue());
			int initBufferDeg = Integer.parseInt(attributes.getNamedItem("bufferDeg").getNodeValue().equals("") ? "0" : attributes.getNamedItem("bufferDeg").getNodeValue());
			int initStatus = Integer.parseInt(attributes.getNamedItem("status").getNodeValue().equals("") ? "0" : attributes.getNamedItem("status").getNodeValue());
			int initAddrId = Integer.parseInt(attributes.getNamedItem("addrID").getNodeValue().equals("") ? "0" : attributes.getNamedItem("addrID").getNodeValue());
			int initSpecialAngle = Integer.parseInt(attributes.getNamedItem("specialAngle").getNodeValue().equals("") ? "0" : attributes.getNamedItem("specialAngle").getNodeValue());
			int initBehaviour = Integer.parseInt(attributes.getNamedItem("behaviour").getNodeValue().equals("") ? "0" : attributes.getNamedItem("behaviour").getNodeValue());

			boolean initIsMall = attributes.getNamedItem("isMall").getNodeValue().equals("1");
			boolean initIsReset = attributes.getNamedItem("isReset").getNodeValue().equals("1");

			String initPhotoId = attributes.getNamedItem("photoId").getNodeValue();
			String initLocation = attributes.getNamedItem("location").getNodeValue();
			int digitCount = 0;

			// Counts leading digits and stops at the first non-digit or at 8. An id shorter than 8
			// characters, or an empty one, is never street view.
			for (int i = 0; i < initPhotoId.length() && digitCount < 8; i++) {
				if (initPhotoId.charAt(i) < '0' || initPhotoId.charAt(i) > '9') {
					break;
				}
				digitCount++;
			}

			_isInStreetView = digitCount == 8;
			
			ArrayList<SVDirection> directions = new ArrayList<SVDirection>();

			navigation = document.getElementsByTagName("direction");

			for (int i = 0; i < navigation.getLength(); i++) {
				attributes = navigation.item(i).getAttributes();
				
				int id = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
				int status = Integer.parseInt(attributes.getNamedItem("status").getNodeValue());
				int behaviour = Integer.parseInt(attributes.getNamedItem("behaviour").getNodeValue());
				int entranceAngle = Integer.parseInt(attributes.getNamedItem("entranceAngle").getNodeValue());
				int verticalAngle = Integer.parseInt(attributes.getNamedItem("verticalAngle").getNodeValue());

				double angle = Double.parseDouble(attributes.getNamedItem("angle").getNodeValue());
				double baseAngle = Double.parseDouble(attributes.getNamedItem("baseAngle").getNodeValue());

				String photoId = attributes.getNamedItem("photoId").getNodeValue().trim();

				String location = attributes.getNamedItem("location").getNodeValue().trim();

				SVDirection dir = new SVDirection(id, status, behaviour, entranceAngle, verticalAngle, angle, baseAngle, photoId, location);

				directions.add(dir);
			}

			_svData = null;
			_svData = new SVData(initAngle, initFloor, initEntranceAngle, initBufferDeg, initStatus, initAddrId, initSpecialAngle, initBehaviour, initIsMall, initIsReset, initPhotoId, initLocation, directions);

			int underscoreIndex = initPhotoId.indexOf("_");
			_photoDate = initPhotoId.substring(0, underscoreIndex);
			_photoCounter = initPhotoId.substring(underscoreIndex + 1);
		} catch (Exception ex) {
			System.err.println("Error: " + ex.getMessage());
		}

		System.gc();
	}

	/**
	 * Loads the thumbnail to display as soon as possible. This is to be followed by downloading the proper image.
	 */
	private void _loadThumbnail() {
		SVManager svManager = SVManager.getInstance();
		int rowCount = SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];
		int columnCount = SVManager.SV_PART_COLUMN_COUNT[svManager.getLevel() - 1];
		int partWidth = SVManager.SV_IMAGE_PART_WIDTH[svManager.getLevel() - 1];
		int partHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1];

		// Rebuilds the grid from scratch. Rows and columns are 1-based and each part starts as a
		// thumbnail.
		_svImageParts.clear();
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				int topX = col * partWidth;
				int topY = row * partHeight;
				int bottomX = topX + partWidth;
				int bottomY = topY + partHeight;

				Bitmap image = svManager.downloadSVThumbnail(_photoDate, _photoCounter, row + 1, col + 1);

				SVImagePart svImagePart = new SVImagePart(image, col + 1, row + 1, topX, topY, bottomX, bottomY, true);

				_svImageParts.add(svImagePart);
				System.gc();
			}
		}

		_svImageReady = true;

		System.gc();
	}

	/**
	 * Loads the arrow and door images then calculates the coordinates of each door and arrow based on a predefined radius
	 */
	private void _loadAndSetArrowAndDoor() {
		// Load images
		if (_arrowImage == null) {
			_arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrowstreet);
		}
		if (_doorImage == null) {
			_doorImage = BitmapFactory.decodeResource(getResources(), R.drawable.entrance);
		}

		// Define radius
		_radius = (_svActivity.getWindowManager().getDefaultDisplay().getHeight() - _centreScreenY - _arrowImage.getHeight()) / 2;

		// Compute arrow position
		_centreArrowX = _centreScreenX - (_arrowImage.getWidth() >> 1);
		_centreArrowY = _centreScreenY + _radius;

		// Limit radius to min and max values
		if (_radius < _arrowImage.getHeight()) {
			float diff = _arrowImage.getHeight() - _radius;
			_radius = _arrowImage.getHeight();
			_centreArrowY -= diff;
		} else if (_radius > 40) {
			float diff = _radius - 40;
			_radius = 40;
			_centreArrowY += diff;
		}

		// Temp arrow coordinates for doors, will be computed later
		_arrowXs.clear();
		_arrowYs.clear();
		for (int i = 0; i < _svData.getDirections().size(); i++) {
			SVDirection direction = _svData.getDirections().get(i);
			float arrowX = _centreArrowX;
			float arrowY = -1;

			// A direction is an arrow when its status is 1, or always when not in street view.
			// Status 2 in street view is a door at screen centre height. Any other status keeps Y
			// = -1 and is drawn only as its street name.
			if (direction.getStatus() != 1 && _isInStreetView) {// not an arrow
				if (direction.getStatus() == 2 && _isInStreetView) {// door
					arrowY = _centreScreenY;
				}
			} else {// Arrow
				arrowY = _centreArrowY - _radius;
			}

			_arrowXs.add(new Float(arrowX));
			_arrowYs.add(new Float(arrowY));
		}
	}

	/**
	 * Loads the rest of the existing images.
	 */
	private void _loadRestImages() {
		// The zoom buttons sit side by side in the bottom left corner, with zoom out at x = 0 and
		// zoom in to its right.
		_zoomInEnabledImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in_enabled);
		_zoomInDisabledImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in_disabled);
		_zoomOutEnabledImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out_enabled);
		_zoomOutDisabledImage = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out_disabled);
		_zoomOutButtonX = 0;
		_zoomOutButtonY = _svActivity.getWindowManager().getDefaultDisplay().getHeight() - _zoomInDisabledImage.getHeight();
		_zoomInButtonX = _zoomOutButtonX + _zoomInEnabledImage.getWidth();
		_zoomInButtonY = _zoomOutButtonY;
	}

	/**
	 * The final calculation for all the doors and arrows.
	 */
	private void _doFinalCalculation() {
		SVManager svManager = SVManager.getInstance();

		int svImageWidth = SVManager.SV_IMAGE_PART_WIDTH[svManager.getLevel() - 1] * SVManager.SV_PART_COLUMN_COUNT[svManager.getLevel() - 1];
		int svImageHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1] * SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];

		// Degrees per pixel for a full turn. A 2048 pixel wide image gives about 0.176 degrees per
		// pixel.
		_horizontalAngleStep = 360.0 / svImageWidth;
		_verticalAngleStep = 360.0 / svImageHeight;

		// These offsets use the view angle carried over from the previous location, which an arrow
		// tap sets. The entrance angle replaces it only further down, so it affects the arrow
		// angles but not these pixel offsets.
		int diffX = (int) (_horizontalViewAngle / _horizontalAngleStep);
		int diffY = (int) (_verticalViewAngle / _verticalAngleStep);

		_centreScreenX += diffX;
		_centreScreenY += diffY;
		_centreArrowY -= diffY;

		_centreImageX = (svImageWidth >> 1);
		_centreImageY = (svImageHeight >> 1);

		_drawLimit = _svActivity.getWindowManager().getDefaultDisplay().getWidth() - svImageWidth;

		// Centres the full image horizontally, then shifts it by the view offset. An 800 pixel
		// screen and a 2048 pixel image give 400 - 1024 = -624 before the shift.
		_drawX = ((_svActivity.getWindowManager().getDefaultDisplay().getWidth() >> 1) - (svImageWidth >> 1) - diffX);
		// Aligns the bottom of the image with the bottom of the screen. A 1024 pixel image on a
		// 480 pixel display gives -544 before the shift.
		_drawY = -(svImageHeight - _svActivity.getWindowManager().getDefaultDisplay().getHeight()) - diffY;

		_arrowAngles.clear();
		if (_svData.getEntranceAngle() != 0) {
			_horizontalViewAngle = _svData.getEntranceAngle();
		}

		_verticalViewAngle = 0;

		for (int i = 0; i < _svData.getDirections().size(); i++) {
			// Gives the arrow's angle relative to the current view. Java's % keeps the sign of the
			// dividend, so the added 360 keeps the result in [0, 360) only while the other terms
			// sum above -360. With a location angle of 90, a direction angle of 180 and a view
			// angle of 0, the result is 270.
			double arrowAngle = (_svData.getAngle() - _svData.getDirections().get(i).getAngle() + _horizontalViewAngle + 360) % 360;

			_arrowAngles.add(new Double(arrowAngle));
		}

		for (int i = 0; i < _arrowAngles.size(); i++) {
			SVDirection direction = _svData.getDirections().get(i);
			double arrowAngle = _arrowAngles.get(i).doubleValue();

			// Point on the arrow circle for this angle. An angle of 0 is the top of the circle,
			// where ay is 0. An angle of 90 gives ax = ay = radius.
			float ax = (float) (_radius * Math.sin(Math.toRadians( arrowAngle)));
			float ay = (float) (_radius - (_radius * Math.cos(Math.toRadians(arrowAngle))));

			if (direction.getStatus() != 1 && _isInStreetView) {// not an arrow
				if (direction.getStatus() == 2 && _isInStreetView) {// door
					// A door's X is its angular distance from the first direction, converted to
					// pixels. Adding 360 to the first angle keeps that distance positive. With a
					// first angle of 30, a door angle of 60 and a view angle of 0, the distance is
					// 330 degrees.
					double firstAngle = _arrowAngles.get(0).doubleValue();
					if (firstAngle < arrowAngle) {
						firstAngle += 360;
					}
					float arrowX = _centreArrowX + ((float) ((firstAngle - arrowAngle - _horizontalViewAngle) / _horizontalAngleStep));
					_arrowXs.set(i, new Float(arrowX));
				}
			}

			else {// Arrow
				float arrowX = (_centreArrowX - ax);// image drawing coordinates
				float arrowY = (_centreArrowY - _radius + ay);// image drawing coordinates
				_arrowXs.set(i, new Float(arrowX));
				_arrowYs.set(i, new Float(arrowY));
			}
		}
	}

	/**
	 * Loads an instance of the checker thread.
	 */
	private void _loadActivityCheckerThread() {
		if (_activityCheckerThread == null) {
			_activityCheckerThread = new Thread(new Runnable() {
				public void run() {
					// This thread runs until the view leaves its window, which interrupts it. It
					// sleeps the full timeout each pass, so arrows hide between 7 and 14 seconds
					// after the last touch.
					while (true) {
						try {
							long currentMillis = new Date().getTime();
							if (_lastActivityMillis == -1) {
								_lastActivityMillis = currentMillis;
							}
							// Hide the arrows if idle for _hideArrowAfterMillis
							if ((currentMillis - _lastActivityMillis) >= _hideArrowAfterMillis) {
								_drawArrow = false;
								postInvalidate();// Tells the Android OS that we want a re-paint
							}
							Thread.sleep(_hideArrowAfterMillis);
						} catch (InterruptedException ex) {
							return;
						}
					}
				}
			});
			_activityCheckerThread.start();
		}
	}//_loadActivityCheckerThread()

	/**
	 * The view has left its window with its activity, so the checker thread ends.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_activityCheckerThread.interrupt();
	}

	/**
	 * Download the image based on the image parts needed.
	 */
	private void _downloadNeededSVImage() {
		_loader.execute(new Runnable() {
			public void run() {
				SVManager svManager = SVManager.getInstance();
				ArrayList<String> visibleParts = new ArrayList<String>();
				int partWidth = SVManager.SV_IMAGE_PART_WIDTH[svManager.getLevel() - 1];
				int partHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1];
				// The part under the image centre, 1-based. A centre X of 1024 with 256 pixel
				// parts gives column 5.
				int currentColumn = (_centreImageX / partWidth) + 1;
				int currentRow = (_centreImageY / partHeight) + 1;

				visibleParts.add(currentRow + "_" + currentColumn);

				int diff;
				SVImagePart svImagePart = null;

				for (int i = 0; i < _svImageParts.size(); i++) {
					SVImagePart image = _svImageParts.get(i);
					if (image.getRow() == currentRow && image.getColumn() == currentColumn) {
						svImagePart = image;
						break;
					}
				}

				if (svImagePart != null) {
					float xCanvas = _drawX + ((svImagePart.getColumn() - 1) * partWidth);
					float yCanvas = _drawY + ((svImagePart.getRow() - 1) * partHeight);

					int countLeft = 0;
					int countRight = 0;
					int countTop = 0;
					int countBottom = 0;

					// Counts the extra parts needed to fill any gap above, below, right and left
					// of the centre part, then adds the four corner blocks. Keys are "row_col"
					// strings and may repeat or fall outside the grid. With yCanvas at 100 and a
					// part height of 256, ceil(100 / 256 + 1) = 2 rows are added above.
					if (yCanvas > 0) { // up
						diff = (int) Math.ceil((yCanvas / partHeight) + 1);
						for (int i = 1; i <= diff; i++) {
							visibleParts.add((currentRow - i) + "_" + (currentColumn));
						}
						countTop = diff;
					}

					if ((partHeight + yCanvas) < getHeight()) {// down
						diff = (int) Math.ceil((getHeight() - (partHeight + yCanvas)) / partHeight + 1);
						for (int i = 1; i <= diff; i++) {
							visibleParts.add((currentRow + i) + "_" + (currentColumn));
						}
						countBottom = diff;
					}

					if ((partWidth + xCanvas) < getWidth()) {// right
						diff = (int) Math.ceil((getWidth() - (partWidth + xCanvas)) / partWidth + 1);
						for (int i = 1; i <= diff; i++) {
							visibleParts.add((currentRow) + "_" + (currentColumn + i));
						}
						countRight = diff;
					}

					if (xCanvas > 0) {// left
						diff = (int) Math.ceil((xCanvas / partWidth) + 1);
						for (int i = 1; i <= diff; i++) {
							visibleParts.add((currentRow) + "_" + (currentColumn - i));
						}
						countLeft = diff;
					}

					for (int i = 1; i <= countTop; i++) {
						for (int j = 1; j <= countLeft; j++) {
							visibleParts.add((currentRow - i) + "_" + (currentColumn - j));
						}
					}

					for (int i = 1; i <= countTop; i++) {
						for (int j = 1; j <= countRight; j++) {
							visibleParts.add((currentRow - i) + "_" + (currentColumn + j));
						}
					}

					for (int i = 1; i <= countBottom; i++) {
						for (int j = 1; j <= countLeft; j++) {
							visibleParts.add((currentRow + i) + "_" + (currentColumn - j));
						}
					}

					for (int i = 1; i <= countBottom; i++) {
						for (int j = 1; j <= countRight; j++) {
							visibleParts.add((currentRow + i) + "_" + (currentColumn + j));
						}
					}

					for (int i = 0; i < visibleParts.size(); i++) {
						String rowColString = visibleParts.get(i);
						int rowCount = SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];
						int columnCount = SVManager.SV_PART_COLUMN_COUNT[svManager.getLevel() - 1];
						int row = Integer.parseInt(rowColString.substring(0, rowColString.indexOf("_")));
						int column = Integer.parseInt(rowColString.substring((rowColString.indexOf("_") + 1)));

						svImagePart = null;

						// Wrap the row around the grid limits
						if (row > rowCount) {
							row -= rowCount;
						} else if (row < 1) {
							row += rowCount;
						}

						// Wrap the column around the grid limits
						if (column > columnCount) {
							column -= columnCount;
						} else if (column < 1) {
							column += columnCount;
						}

						for (int j = 0; j < _svImageParts.size(); j++) {
							SVImagePart image = _svImageParts.get(j);
							if (image.getRow() == row && image.getColumn() == column) {
								svImagePart = image;
								break;
							}
						}
						// Only thumbnails are replaced. Clearing the flag makes duplicate keys and
						// later passes skip a part that is already full size. Each download
						// triggers its own repaint so parts appear one by one.
						if (svImagePart != null && svImagePart.isThumbnail()) {
							svImagePart.setImage(svManager.downloadSVImage(_photoDate, _photoCounter, row, column));
							svImagePart.setThumbnail(false);
							postInvalidate();// Tells the Android OS that we want a re-paint
						}
					}
					System.gc();
				}//if svImagePart Not null
			}
		});
	}

	/**
	 * Overriding onDraw() to draw what should be visible on the screen.
	 * 
	 * @param canvas The current canvas to draw on.
	 */
	protected void onDraw(Canvas canvas) {
		// Each frame is drawn into a full display-size RGB_565 buffer and then copied to the view
		// canvas in one call.
		Bitmap buffer = Bitmap.createBitmap(_svActivity.getWindowManager().getDefaultDisplay().getWidth(), _svActivity.getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.RGB_565);
		Canvas bufferCanvas = new Canvas(buffer);
		Matrix matrix = new Matrix();

		if (_svImageReady) {
			SVManager svManager = SVManager.getInstance();
			int rowCount = SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];
			int columnCount = SVManager.SV_PART_COLUMN_COUNT[svManager.getLevel() - 1];
			int partWidth = SVManager.SV_IMAGE_PART_WIDTH[svManager.getLevel() - 1];
			int partHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1];
			int currentColumn = (_centreImageX / partWidth) + 1;
			int currentRow = (_centreImageY / partHeight) + 1;
			ArrayList<String> visibleParts = new ArrayList<String>();
			visibleParts.add(currentRow + "_" + currentColumn);

			float xCanvas = _drawX + ((currentColumn - 1) * partWidth);
			float yCanvas = _drawY + ((currentRow - 1) * partHeight);
			int diff;
			int countLeft = 0;
			int countRight = 0;
			int countTop = 0;
			int countBottom = 0;

			if (yCanvas > 0) {
				diff = (int) Math.ceil((yCanvas / partHeight) + 1);
				for (int i = 1; i <= diff; i++) {
					visibleParts.add((currentRow - i) + "_" + (currentColumn));
				}
				countTop = diff;
			}

			if ((partHeight + yCanvas) < getHeight()) {
				diff = (int) Math.ceil(((getHeight() - (partHeight + yCanvas)) / partHeight) + 1);
				for (int i = 1; i <= diff; i++) {
					visibleParts.add((currentRow + i) + "_" + (currentColumn));
				}
				countBottom = diff;
			}

			if ((partWidth + xCanvas) < getWidth()) {
				diff = (int) Math.ceil(((getWidth() - (partWidth + xCanvas)) / partWidth) + 1);
				for (int i = 1; i <= diff; i++) {
					visibleParts.add((currentRow) + "_" + (currentColumn + i));
				}
				countRight = diff;
			}

			if (xCanvas > 0) {
				diff = (int) Math.ceil((xCanvas / partWidth) + 1);
				for (int i = 1; i <= diff; i++) {
					visibleParts.add((currentRow) + "_" + (currentColumn - i));
				}
				countLeft = diff;
			}

			for (int i = 1; i <= countTop; i++) {
				for (int j = 1; j <= countLeft; j++) {
					visibleParts.add((currentRow - i) + "_" + (currentColumn - j));
				}
			}

			for (int i = 1; i <= countTop; i++) {
				for (int j = 1; j <= countRight; j++) {
					visibleParts.add((currentRow - i) + "_" + (currentColumn + j));
				}
			}

			for (int i = 1; i <= countBottom; i++) {
				for (int j = 1; j <= countLeft; j++) {
					visibleParts.add((currentRow + i) + "_" + (currentColumn - j));
				}
			}

			for (int i = 1; i <= countBottom; i++) {
				for (int j = 1; j <= countRight; j++) {
					visibleParts.add((currentRow + i) + "_" + (currentColumn + j));
				}
			}

			for (int i = 0; i < visibleParts.size(); i++) {
				String rowColString = visibleParts.get(i);
				int row = Integer.parseInt(rowColString.substring(0, rowColString.indexOf("_")));
				int column = Integer.parseInt(rowColString.substring((rowColString.indexOf("_") + 1)));
				// The wrapped row and column are only used to find the part. The unwrapped ones
				// place it, so a part past the grid edge is drawn beyond the image edge and the
				// panorama continues across the seam.
				int realRow = row;
				int realColumn = column;
				SVImagePart svImagePart = null;

				// Wrap the row around the grid limits
				if (row > rowCount) {
					realRow = row - rowCount;
				} else if (row < 1) {
					realRow = rowCount + row;
				}

				// Wrap the column around the grid limits
				if (column > columnCount) {
					realColumn = column - columnCount;
				} else if (column < 1) {
					realColumn = columnCount + column;
				}

				for (int j = 0; j < _svImageParts.size(); j++) {
					SVImagePart image = _svImageParts.get(j);
					if (image.getRow() == realRow && image.getColumn() == realColumn) {
						svImagePart = image;
						break;
					}
				}

				// A part whose image failed to download shows nothing.
				if (svImagePart != null && svImagePart.getImage() != null) {
					float x = (_drawX + ((column - 1) * partWidth));
					float y = (_drawY + ((row - 1) * partHeight));
					Bitmap image = svImagePart.getImage();

					matrix.reset();

					// Every part is mirrored horizontally. A thumbnail smaller than a full part is
					// also scaled up to part size, so the grid positions stay exact.
					if (image != null && (image.getWidth() != partWidth || image.getHeight() != partHeight)) {
						float sx = (float) partWidth / image.getWidth();
						float sy = (float) partHeight / image.getHeight();
						matrix.preScale(-sx, sy);
					} else {
						matrix.preScale(-1f, 1f);
					}

					image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

					bufferCanvas.drawBitmap(image, x, y, null);
				}
			}

			// Draws the arrow and the door image if given the chance to do so (such as not moving)
			if (_drawArrow && SVManager.getInstance().getLevel() == 1) {
				for (int i = 0; i < _svData.getDirections().size(); i++) {
					SVDirection direction = _svData.getDirections().get(i);
					float arrowX = _arrowXs.get(i).floatValue();
					float arrowY = _arrowYs.get(i).floatValue();
					// Turns the arrow by 270 minus its angle, so an arrow angle of 0 draws rotated
					// by 270.
					double rotateAngle = 360 - _arrowAngles.get(i).doubleValue() - 90;

					if (rotateAngle < 0) {
						rotateAngle += 360;
					}

					if (direction.getStatus() != 1 && _isInStreetView) {// not an arrow
						if (direction.getStatus() == 2 && _isInStreetView) {// door
							bufferCanvas.drawBitmap(_doorImage, arrowX, arrowY, null);
						}
					} else {// Arrow
						Matrix matrix1 = new Matrix();

						matrix1.postRotate((float) rotateAngle);
						Bitmap transformedArrow = Bitmap.createBitmap(_arrowImage, 0, 0, _arrowImage.getWidth(), _arrowImage.getHeight(), matrix1, true);

						bufferCanvas.drawBitmap(transformedArrow, arrowX, arrowY, null);
					}

					// Print the navigation street name
					Typeface streetNameFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
					Paint streetNamePaint = new Paint();
					streetNamePaint.setTypeface(streetNameFont);
					streetNamePaint.setTextSize(20);
					streetNamePaint.setARGB(255, 255, 255, 255);

					String streetName = direction.getLocation();

					float stringWidth = streetNamePaint.measureText(streetName);
					float stringHeight = streetNamePaint.getTextSize();
					// Centres the name over the arrow's width, with its baseline one text height
					// above the arrow's top.
					float streetX = arrowX + ((_arrowImage.getWidth() >> 1) - (stringWidth / 2));
					float streetY = arrowY - stringHeight;

					bufferCanvas.drawText(streetName, streetX, streetY, streetNamePaint);
				}
			}

			// Zoom in shows as enabled only below the deepest level, and zoom out only above
			// level 1. The tap handler below does not check these states.
			if (svManager.getLevel() < SVManager.SV_LEVEL_DEPTH) {
				bufferCanvas.drawBitmap(_zoomInEnabledImage, _zoomInButtonX, _zoomInButtonY, null);
			} else {
				bufferCanvas.drawBitmap(_zoomInDisabledImage, _zoomInButtonX, _zoomInButtonY, null);
			}

			if (svManager.getLevel() > 1) {
				bufferCanvas.drawBitmap(_zoomOutEnabledImage, _zoomOutButtonX, _zoomOutButtonY, null);
			} else {
				bufferCanvas.drawBitmap(_zoomOutDisabledImage, _zoomOutButtonX, _zoomOutButtonY, null);
			}
		}//if (_svImageReady)
		canvas.drawBitmap(buffer, 0, 0, null);
		System.gc();
	}

	/**
	 * Handles panning, navigation arrows and the zoom buttons.
	 * 
	 * @param event The current motion (touch) event.
	 * 
	 * @return True if the event has been handled, false otherwise.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN means Android sends no further events of that gesture to
		// this view.
		if (!_svImageReady) {
			return false;
		}

		boolean result = true;
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_drawArrow = true;
				_lastActivityMillis = new Date().getTime();
				_startMouseX = x;
				_startMouseY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				SVManager svManager = SVManager.getInstance();
				int svImageWidth = SVManager.SV_IMAGE_PART_WIDTH[svManager.getLevel() - 1] * SVManager.SV_PART_COLUMN_COUNT[svManager.getLevel() - 1];
				int svImageHeight = SVManager.SV_IMAGE_PART_HEIGHT[svManager.getLevel() - 1] * SVManager.SV_PART_ROW_COUNT[svManager.getLevel() - 1];

				_drawArrow = true;
				_lastActivityMillis = new Date().getTime();

				// Calculating delta
				float diffX = _startMouseX - x;
				float diffY = _startMouseY - y;

				_centreScreenX += diffX;
				_centreScreenY += diffY;
				_centreImageX += diffX;
				_centreImageY += diffY;
				_centreArrowY -= diffY;

				// % keeps the sign, so view angles can become negative after panning left.
				_horizontalViewAngle = (_horizontalViewAngle + (_horizontalAngleStep * diffX)) % 360;
				_verticalViewAngle = (_verticalViewAngle + (_verticalAngleStep * diffY)) % 360;

				for (int i = 0; i < _arrowAngles.size(); i++) {
					SVDirection direction = _svData.getDirections().get(i);

					if (direction.getStatus() != 1 && _isInStreetView) {// not an arrow
						if (direction.getStatus() == 2) {// door
							float arrowX = _arrowXs.get(i).floatValue() - diffX;
							float arrowY = _arrowYs.get(i).floatValue() - diffY;

							// tuck X to fall in circualar condition
							if (arrowX < _drawLimit) {
								arrowX = getWidth();// out of screen--hide icon on between right and left images
							} else {
								arrowX = arrowX % svImageWidth;// still on screen, should inside image range, still show
							}

							_arrowXs.set(i, new Float(arrowX));
							_arrowYs.set(i, new Float(arrowY));
						}
					} else {// Arrow
						double arrowAngle = _arrowAngles.get(i).doubleValue();

						arrowAngle = (arrowAngle + (_horizontalAngleStep * diffX)) % 360;

						_arrowAngles.set(i, new Double(arrowAngle));

						float dx = (float) (_radius * Math.sin(Math.toRadians(arrowAngle)));
						float dy = (float) (_radius - (_radius * Math.cos(Math.toRadians(arrowAngle))));
						float arrowX = (_centreArrowX - dx);// image drawing coordinates
						float arrowY = (_centreArrowY - _radius + dy + diffY);// image drawing coordinates

						_arrowXs.set(i, new Float(arrowX));
						_arrowYs.set(i, new Float(arrowY));
					}
				}

				// Set new start values
				_startMouseX = x;
				_startMouseY = y;

				//Fix the ((non-polar)) Vertical view (pitch) range limit -- no need to worry when fly to its up side/down side
				_drawX -= diffX;
				_drawY -= diffY;

				// Wraps the horizontal offset so panning never ends. Because % keeps the sign,
				// _drawX stays strictly between -svImageWidth and svImageWidth. The image centre
				// wraps into the image with it, so that its column stays in the grid.
				_drawX = _drawX % svImageWidth;
				_centreImageX = (_centreImageX % svImageWidth + svImageWidth) % svImageWidth;

				// Stops the top of the image from moving below the screen top. The vertical move
				// just applied to the centres, arrows and pitch angle is undone so they stay in
				// step with the image.
				if (_drawY > 0) {
					_drawY = 0.0f;
					_centreArrowY += diffY;
					_centreScreenY -= diffY;
					_centreImageY -= diffY;

					for (int i = 0; i < _arrowYs.size(); i++) {
						float arrowY = _arrowYs.get(i).floatValue() + diffY;
						_arrowYs.set(i, new Float(arrowY));
					}

					_verticalViewAngle = (_verticalViewAngle - (_verticalAngleStep * diffY)) % 360;
				}

				// Stops the bottom of the image from rising above the screen bottom, undoing the
				// vertical move in the same way.
				if (_drawY < -(svImageHeight - _svActivity.getWindowManager().getDefaultDisplay().getHeight())) {
					_drawY = -(svImageHeight - _svActivity.getWindowManager().getDefaultDisplay().getHeight());
					_centreArrowY += diffY;
					_centreScreenY -= diffY;
					_centreImageY -= diffY;

					for (int i = 0; i < _arrowYs.size(); i++) {
						float arrowY = _arrowYs.get(i).floatValue() + diffY;
						_arrowYs.set(i, new Float(arrowY));
					}
					_verticalViewAngle = (_verticalViewAngle - (_verticalAngleStep * diffY)) % 360;
				}

				invalidate();// Tells Android that we want to repaint the screen
				break;

			case MotionEvent.ACTION_UP:
				// Jumps to another SV location if clicked on an arrow
				if (_startMouseX == x && _startMouseY == y) {
					boolean arrowClick = false;

					for (int i = 0; i < _arrowXs.size(); i++) {
						float x1 = _arrowXs.get(i).floatValue();
						float y1 = _arrowYs.get(i).floatValue();
						float x2 = x1 + _arrowImage.getWidth();
						float y2 = y1 + _arrowImage.getHeight();

						if (x >= x1 && x <= x2) {
							if (y >= y1 && y <= y2) {
								SVDirection direction = _svData.getDirections().get(i);
								_navId = direction.getId();
								// Keeps the current heading when jumping to the linked location.
								_horizontalViewAngle = (_horizontalViewAngle + _svData.getAngle() - direction.getBaseAngle()) % 360;
								_loadAll();
								arrowClick = true;
							}
						}
					}

					if (!arrowClick) {
						if (x >= _zoomInButtonX && x <= (_zoomInButtonX + _zoomInEnabledImage.getWidth())
								&& y >= _zoomInButtonY && y <= (_zoomInButtonY + _zoomInEnabledImage.getHeight())) {
							svManager = SVManager.getInstance();
							svManager.increaseLevel();
							_loadAll();
						} else if (x >= _zoomOutButtonX && x <= (_zoomOutButtonX + _zoomOutEnabledImage.getWidth())
								&& y >= _zoomOutButtonY && y <= (_zoomOutButtonY + _zoomOutEnabledImage.getHeight())) {
							svManager = SVManager.getInstance();
							svManager.decreaseLevel();
							_loadAll();
						}
					}
				}//clicked at the same spot where the mouse-down occurred
				// independent code to download when fast drag and drop
				_downloadNeededSVImage();
				break;
			default:
				break;
		}

		return result;
	}
}
