package com.dorvotix.ausmap.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dorvotix.ausmap.iface.MapListener;
import com.dorvotix.ausmap.model.MapData;
import com.dorvotix.ausmap.model.MapImage;
import com.dorvotix.ausmap.util.PointUtilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Map Manager is the central location where to setup and access the map related information. */
public class MapManager {
	
	// The bounds and the centre of the map, as longitude (X) and latitude (Y).
	public static final double MAX_VERTEX_X = 161.742073361529;
	public static final double MAX_VERTEX_Y = -44.7196259244811;
	public static final double MIN_VERTEX_X = 106.720409792149;
	public static final double MIN_VERTEX_Y = -8.75833753905317;
	public static final double CENTRE_VERTEX_X = 142.795062971314;
	public static final double CENTRE_VERTEX_Y = -34.8847229602606;
	/** The maximum level. */
	public static int MAX_LEVEL = 16;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MapManager _mapManager = null;
	/** The URL of the map tile service. */
	private final String MAP_URL = "http://m0.tiles.example/wsgi/sdtile/gettile";
	/**
	 * A collection of listeners to be notified when the map level changes or map images are loaded.
	 * Threads walk it while the UI thread adds and removes listeners, so each walk goes over a copy
	 * that no change disturbs.
	 */
	private CopyOnWriteArrayList<MapListener> _mapListeners = null;
	/** The X coordinate of the centre of the map. */
	private float _centreX = -1;
	/** The Y coordinate of the centre of the map. */
	private float _centreY = -1;
	/** The current level of the map. This starts at 1, the maximum level defined by MAX_LEVEL. */
	private int _level = -1;
	/** A buffer for storing map images. */
	private Hashtable<String, Bitmap> _mapImagesBuffer = null;
	/** A list to be drawn in the next map drawing operation. */
	private ArrayList<MapImage> _toDrawImages = null;
	/** A list to keep track of threads that are currently downloading map images. */
	private ArrayList<Thread> _runningThreads = null;

	/**
	 * The centre is kept in pixel coordinates at the current level, so it is converted from the
	 * last saved longitude and latitude using the last saved level.
	 */
	private MapManager() {
		SettingManager settingManager = SettingManager.getInstance();
		_level = settingManager.getLastLevel();
		float[] centrePixel = PointUtilities.longlatToPixel(settingManager.getLastLongitude(), settingManager.getLastLatitude(), _level);
		_centreX = centrePixel[0];
		_centreY = centrePixel[1];
		_mapListeners = new CopyOnWriteArrayList<MapListener>();
		_toDrawImages = new ArrayList<MapImage>();
		_runningThreads = new ArrayList<Thread>();
		_mapImagesBuffer = new Hashtable<String, Bitmap>();
	}

	public static MapManager getInstance() {
		if (_mapManager == null) {
			_mapManager = new MapManager();
		}
		return _mapManager;
	}

	/** @return The X coordinate of the centre of the map. */
	public float getCentreX() {
		return _centreX;
	}

	/** @return The Y coordinate of the centre of the map. */
	public float getCentreY() {
		return _centreY;
	}

	/** Increases the level of the map by one. */
	public void increaseLevel() {
		// Levels run from 1 to MAX_LEVEL. At the maximum the call does nothing and no listener is
		// notified.
		if (_level + 1 > MAX_LEVEL) {
			// The new level is greater than the maximum level.
			return;
		} else {
			int previousLevel = _level;

			// Pixel coordinates depend on the level, so the centre goes through longitude/latitude
			// at the old level and back at the new one to keep the same place centred. This must
			// run before _level is incremented.
			double[] longlat = PointUtilities.pixelToLonglat(_centreX, _centreY, _level);
			float[] newCentre = PointUtilities.longlatToPixel(longlat[0], longlat[1], _level + 1);
			_centreX = newCentre[0];
			_centreY = newCentre[1];
			_level++;
			// Notify any listeners that the map level is changed.
			for (MapListener listener : _mapListeners) {
				listener.mapLevelChanged(previousLevel, _level);
			}
		}
	}

	/** Decreases the level of the map by one. */
	public void decreaseLevel() {
		// At level 1 the call does nothing and no listener is notified.
		if (_level > 1) {
			int previousLevel = _level;

			double[] longlat = PointUtilities.pixelToLonglat(_centreX, _centreY, _level);
			float[] newCentre = PointUtilities.longlatToPixel(longlat[0], longlat[1], _level - 1);
			_centreX = newCentre[0];
			_centreY = newCentre[1];
			_level--;
			// Notify any listeners that the map level is changed.
			for (MapListener listener : _mapListeners) {
				listener.mapLevelChanged(previousLevel, _level);
			}
		}
	}

	/** @return The current level of the map. */
	public int getLevel() {
		return _level;
	}

	/** @return A list to be drawn in the next map drawing operation. */
	public ArrayList<MapImage> getToDrawImages() {
		return _toDrawImages;
	}

	/** Drags the map from one position to another.
	 * 
	 * @param diffX The pixel differences in the X coordinate.
	 * @param diffY	The pixel differences in the Y coordinate.
	 */
	public void dragMap(float diffX, float diffY) {
		// Only moves the centre. No listener is notified and the centre is not clamped to the map
		// bounds.
		_centreX = _centreX + diffX;
		_centreY = _centreY + diffY;
	}

	/** Changes the map level and rescale the display.
	 * 
	 * @param level The new map level.
	 */
	public void goToLevel(int level) {
		// An out-of-range level is ignored. Asking for the current level still recomputes the
		// centre and notifies listeners with equal old and new levels.
		if (level<1 || level>MAX_LEVEL) {
			return;
		} else {
			int previousLevel = _level;
			double[] longlat = PointUtilities.pixelToLonglat(_centreX, _centreY, _level);
			float[] newCentre = PointUtilities.longlatToPixel(longlat[0], longlat[1], level);
			_centreX = newCentre[0];
			_centreY = newCentre[1];
			_level = level;
			// Notify any listeners that the map level is changed.
			for (MapListener listener : _mapListeners) {
				listener.mapLevelChanged(previousLevel, level);
			}
		}
	}

	/** Changes the centre of the map and the level.
	 * 
	 * @param longitude The longitude of the new position.
	 * @param latitude The latitude of the new position.
	 * @param level The new level.
	 */
	public void goToPosition(double longitude, double latitude, int level) {
		// pixel[0] is x, pixel[1] is y
		int previousLevel = _level;
		float[] pixel = PointUtilities.longlatToPixel(longitude, latitude, level);
		// Listeners are notified only when the centre or the level actually changes.
		if (_centreX != pixel[0] || _centreY != pixel[1] || _level != level) {
			_centreX = pixel[0];
			_centreY = pixel[1];
			_level = level;
			for (MapListener listener : _mapListeners) {
				listener.mapLevelChanged(previousLevel, level);
			}
		}
	}

	/** Loads the map images that cover the display, first from the buffer and then by downloading the missing ones.
	 * 
	 * @param canvasWidth The width of the map display.
	 * @param canvasHeight The height of the map display.
	 */
	public void downloadMapImages(int canvasWidth, int canvasHeight) {
		// Prepare a message loop for the calling thread.
		Looper.prepare();
		// Step 0 - Stop any download threads that are currently running.
		synchronized (_runningThreads) {
			// Interrupting only flags the old threads, and one already blocked in a read can still
			// finish. The level check after decoding keeps such a late tile out if the level has
			// changed since.
			for (Thread t : _runningThreads) {
				t.interrupt();
			}
			// After the clear, old threads removing themselves find nothing to remove, and
			// completion tracking starts over with the new batch.
			_runningThreads.clear();
		}
		// Divide two is the half width of screen.
		int halfWidth = canvasWidth >> 1;
		// Divide two is the half height of screen.
		int halfHeight = canvasHeight >> 1;
		// Get the level information of the map data.
		MapDataManager mapDataManager = MapDataManager.getInstance();
		MapData mapData = mapDataManager.getMapDataByLevel(_level);
		// Step 1 - Get the row and column of the tile under the screen centre and the pixel bounds of that tile.
		int[] centreRowCol = PointUtilities.pixelToRowCol(_centreX, _centreY, _level);
		// Rows and columns are 1-based: column c spans pixels (c-1)*partWidth to c*partWidth. With
		// partWidth 256, column 3 spans 512 to 768.
		int minXCentreRowCol = (centreRowCol[1] - 1) * mapData.getPartWidth();
		int maxXCentreRowCol = minXCentreRowCol + mapData.getPartWidth();
		int minYCentreRowCol = (centreRowCol[0] - 1) * mapData.getPartHeight();
		int maxYCentreRowCol = minYCentreRowCol + mapData.getPartHeight();
		// Step 2 - Check how much of the screen is left uncovered on each side of the centre tile.
		int leftOnLeft = (int) (halfWidth - (_centreX - minXCentreRowCol));		
		if (leftOnLeft<0) {
			leftOnLeft = 0;
		}
		// Need to have the next image tiles (since leftOnLeft is the pixel amount left over from the border of one tile to the screen end point)
		// until the pixel distance is covered.
		int leftCounter = (int) Math.ceil((double)leftOnLeft/mapData.getPartWidth());
		int leftOnTop = (int) (halfHeight - (_centreY - minYCentreRowCol));
		if (leftOnTop<0) {
			leftOnTop = 0;
		}
		// Need to have the next image tiles until the pixel distance is covered.
		int topCounter = (int) Math.ceil((double)leftOnTop/mapData.getPartHeight());
		int leftOnRight = (int) (halfWidth - (maxXCentreRowCol - _centreX));
		if (leftOnRight<0) {
			leftOnRight = 0;
		}
		// Need to have the next image tiles until the pixel distance is covered.
		int rightCounter = (int) Math.ceil((double)leftOnRight/mapData.getPartWidth());
		int leftOnBottom = (int) (halfHeight- (maxYCentreRowCol - _centreY));
		if (leftOnBottom<0) {
			leftOnBottom = 0;
		}
		// Need to have the next image tiles until the pixel distance is covered.
		int bottomCounter = (int) Math.ceil((double)leftOnBottom/mapData.getPartHeight());
		// Step 3 - Calculate the start row and column (top left corner).
		int minRow = centreRowCol[0] - topCounter;
		int minColumn = centreRowCol[1] - leftCounter;
		// Step 4 - The number of columns that we need to download.
		int downloadColumnCount = leftCounter + rightCounter + 1;
		// Step 5 - The number of rows that we need to download.
		int downloadRowCount = topCounter + bottomCounter + 1;

		// Step 6 - Clear the current list of map images to be drawn.
		synchronized (_toDrawImages) {
			// The draw list is rebuilt from scratch. Download threads add to it, so every access
			// locks it.
			_toDrawImages.clear();
		}

		// Step 7 - Draw all map images that have already been downloaded and cached.	
		// Keep track of all keys that are already as drawing.
		ArrayList<String> keys = new ArrayList<String>();
		for (int i = 0; i < downloadRowCount; i++) {
			for (int j = 0; j < downloadColumnCount; j++) {
				// This URL string is also the buffer key. It must be built exactly like the one in
				// the download thread, or cached tiles are never found.
				StringBuffer imageUrlBuffer = new StringBuffer();
				imageUrlBuffer.append(MAP_URL);
				imageUrlBuffer.append("?l=");
				imageUrlBuffer.append(_level);
				imageUrlBuffer.append("&r=");
				imageUrlBuffer.append(minRow + i);
				imageUrlBuffer.append("&c=");
				imageUrlBuffer.append(minColumn + j);
				imageUrlBuffer.append("&t=ausway&s=AndroidAusMap");
				boolean containImage;
				synchronized (_mapImagesBuffer) {
					containImage = _mapImagesBuffer.containsKey(imageUrlBuffer.toString());
				}
				if (containImage) {
					// Tiles drawn in this pass are remembered so the eviction below keeps them.
					keys.add(imageUrlBuffer.toString());
					Bitmap image = _mapImagesBuffer.get(imageUrlBuffer.toString());
					MapImage mapImage = new MapImage(_level, minRow + i, minColumn + j, image);
					synchronized (_toDrawImages) {
						_toDrawImages.add(mapImage);
					}
					// The try wraps the whole listener loop, so one failing listener stops the
					// rest for this tile, but the tile loop goes on.
					try {
						for (MapListener listener : _mapListeners) {
							listener.mapImageDownloadedFromBuffer(mapImage);
						}
					} catch (Exception ex) {
						// Listener failures are ignored.
					}
				}
			}
		}
		// Step 8 - Notify all the listeners that the images from the buffer have been handed over.
		for (MapListener listener : _mapListeners) {
			// Called even when no tile was cached, and always before any download thread starts.
			listener.downloadMapImageFromBufferFinished();
		}
		// Step 9 - Clear the buffer caches if the buffer size exceed certain size.
		synchronized (_mapImagesBuffer) {
			// Above 100 entries, every tile not on screen is evicted at once. Hashtable's key
			// Enumeration is not fail-fast, so removing while enumerating does not throw
			// ConcurrentModificationException.
			if (_mapImagesBuffer.size() > 100) {
				Enumeration<String> imageKey = _mapImagesBuffer.keys();
				while (imageKey.hasMoreElements()) {
					String key = imageKey.nextElement();
					if (keys.contains(key)) {
						// Keep the images that are currently being drawn.
						continue;
					} else {
						_mapImagesBuffer.remove(key);
					}
				}
			}
		}
		keys.clear();
		// Step 10 - Dispatch the downloading thread to download all images that are not in the buffer cache.
		int level = _level;
		// One thread is started for every visible tile, including cached ones. Those re-check the
		// buffer, skip the download and only take part in the completion count.
		// The list stays locked until every thread is listed, so that no thread that ends early
		// finds it empty and reports all images downloaded while others are yet to start.
		synchronized (_runningThreads) {
			for (int i = 0; i < downloadRowCount; i++) {
				for (int j = 0; j < downloadColumnCount; j++) {
					final int iF = i;
					final int jF = j;
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							HttpURLConnection con = null;
							// The name of the image that we are going to get.
							StringBuffer imageUrlBuffer = new StringBuffer();
							imageUrlBuffer.append(MAP_URL);
							imageUrlBuffer.append("?l=");
							imageUrlBuffer.append(level);
							imageUrlBuffer.append("&r=");
							imageUrlBuffer.append(minRow + iF);
							imageUrlBuffer.append("&c=");
							imageUrlBuffer.append(minColumn + jF);
							imageUrlBuffer.append("&t=ausway&s=AndroidAusMap");
							
							try {
								if (!_mapImagesBuffer.containsKey(imageUrlBuffer.toString())) {
									URL url = new URL(imageUrlBuffer.toString());
									con = (HttpURLConnection) url.openConnection();
									con.setRequestMethod("GET");
									con.connect();
									InputStream is = con.getInputStream();
									Bitmap image = BitmapFactory.decodeStream(is);
									is.close();
									// Only use the image if the map level hasn't changed while it was downloading.
									if (image!=null && level == _level) {
										_mapImagesBuffer.put(imageUrlBuffer.toString(), image);
										MapImage mapImage = new MapImage(level, minRow + iF, minColumn + jF, image);
										synchronized (_toDrawImages) {
											_toDrawImages.add(mapImage);
										}
										for (MapListener listener : _mapListeners) {
											listener.mapImageDownloaded(mapImage);
										}
									}
								}
							} catch (Exception ex) {
								// A failed download is skipped.
							} finally {
								if (con != null) {
									con.disconnect();
								}
							}
							// Whichever thread leaves the list empty fires downloadMapImagesDone. It
							// runs on that worker thread, not the caller's.
							synchronized (_runningThreads) {
								_runningThreads.remove(Thread.currentThread());
								if (_runningThreads.size() == 0) {
									// Notify any listeners that all images are downloaded.
									for (MapListener listener : _mapListeners) {
										listener.downloadMapImagesDone();
									}
								}
							}
						}                        
					});
					// The thread is added before start so that its own removal always finds it.
					_runningThreads.add(t);
					t.start();
				}
			}
		}
	}

	/** @param listener The map event listener that we need to add. */
	public void addMapDownloadedListener(MapListener listener) {
		// Adding the same listener twice has no effect.
		if (_mapListeners.indexOf(listener) == -1) {
			_mapListeners.add(listener);
		}
	}

	/** @param listener The map event listener that we need to remove. */
	public void removeMapDownloadedListener(MapListener listener) {
		if (_mapListeners.indexOf(listener) != -1) {
			_mapListeners.remove(listener);
		}
	}
}
