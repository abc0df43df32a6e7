package com.dorvotix.ausmap.manager;

import android.os.Looper;

import com.dorvotix.ausmap.iface.RoutingListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The routing manager class is responsible for sending requests to the Google's Direction API and
 *  receiving the responses in JSON format. It then notifies any added listeners of the results
 *  indicating whether the routing was successful or not.
 */
public class RoutingManager {

	/** The Direction API url where we send our routing requests to. */
	private static final String DIRECTION_API_URL = "http://maps.googleapis.com/maps/api/directions/json?";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static RoutingManager _routingManager = null;
	/**
	 * A list of listeners to be notified when the routing results have come back. The request
	 * threads walk it while the UI thread adds and removes listeners, so each walk goes over a copy
	 * that no change disturbs.
	 */
	private CopyOnWriteArrayList<RoutingListener> _routingListeners = null;

	private RoutingManager() {
		_routingListeners = new CopyOnWriteArrayList<RoutingListener>();
	}

	public static RoutingManager getInstance() {
		if (_routingManager == null) {
			_routingManager = new RoutingManager();
		}
		return _routingManager;
	}

	/** @param listener The routing listener to add to the list. */
	public void addRoutingListener(RoutingListener listener) {
		// Duplicates are not filtered, so a listener added twice is called twice.
		_routingListeners.add(listener);
	}
	
	/** @param listener The routing listener to remove from the list. */
	public void removeRoutingListener(RoutingListener listener) {
		_routingListeners.remove(listener);
	}

	/** Makes a routing request to the Google Maps Direction API in a separate thread.
	 *  All the registered listeners will then be notified with the result (JSONObject or error message).
	 * @param sourceLongitude The longitude of the source location.
	 * @param sourceLatitude The latitude of the source location.
	 * @param targetLongitude The longitude of the target location.
	 * @param targetLatitude The latitude of the target location.
	 */
	public void findDirection(double sourceLongitude, double sourceLatitude, double targetLongitude, double targetLatitude) {
		// The API takes latitude first, the reverse of this method's parameter order.
		final String directionUrl = DIRECTION_API_URL + "origin=" + sourceLatitude + "," + sourceLongitude + "&destination=" + targetLatitude + "," + targetLongitude + "&sensor=false";
		// Callbacks run on this worker thread, not on the caller's thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Prepare a message loop for this thread.
				Looper.prepare();
				HttpURLConnection con = null;
				BufferedReader urlBufferReader = null;
				try {
					URL url = new URL(directionUrl);
					con = (HttpURLConnection) url.openConnection();
					// Lines are joined without separators, which JSON parsing does not need.
					urlBufferReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder jsonStringBuilder = new StringBuilder();
					String line = null;
					while ((line=urlBufferReader.readLine())!=null) {
						jsonStringBuilder.append(line);
					}
					// This overload does not check the reply status, so a non-OK reply still
					// reaches routingSucceeded.
					JSONObject json = new JSONObject(jsonStringBuilder.toString());
					for (RoutingListener listener : _routingListeners) {
						listener.routingSucceeded(json);
					}
				} catch (Exception ex) {
					// Any exception ends here, including one thrown by a listener's
					// routingSucceeded, so a listener can receive both calls.
					for (RoutingListener listener : _routingListeners) {
						listener.routingFailed("Routing Failed");
					}
				} finally {
					if (urlBufferReader != null) {
						try {
							urlBufferReader.close();
						} catch (Exception ex) {
							// Ignore...
						}
					}
					if (con != null) {
						con.disconnect();
					}
				}
			}
		};
		thread.start();
	}

	/** Makes a routing request to the Google Maps Direction API in a separate thread.
	 *  All the registered listeners will then be notified with the result (JSONObject or error message).
	 * @param origin The address of the source location.
	 * @param destination The address of the target location.
	 */
	public void findDirection(String origin, String destination) {
		// URLEncoder gives form encoding, so spaces in addresses become '+'.
		final String directionUrl = DIRECTION_API_URL + "origin=" + URLEncoder.encode(origin) + "&destination=" + URLEncoder.encode(destination) + "&sensor=false";
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Prepare a message loop for this thread.
				Looper.prepare();
				HttpURLConnection con = null;
				BufferedReader urlBufferReader = null;
				String failure = "Routing Failed";
				try {
					URL url = new URL(directionUrl);
					con = (HttpURLConnection) url.openConnection();
					urlBufferReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder jsonStringBuilder = new StringBuilder();
					String line = null;
					while ((line=urlBufferReader.readLine())!=null) {
						jsonStringBuilder.append(line);
					}					
					JSONObject json = new JSONObject(jsonStringBuilder.toString());
					// A reply without a status field throws here and takes the failure path.
					String status = json.getString("status");
					if (!status.equals("OK")) {
						if (status.equals("NOT_FOUND")) {
							status = "Route Not Found";
						} else if (status.equals("ZERO_RESULTS")) {
							status = "Route Not Found";
						} else if (status.equals("OVER_QUERY_LIMIT")) {
							status = "Over Query Limit";
						} else {
							status = "Unknown Error";
						}
						failure = status;
						throw new Exception(status);
					}
					for (RoutingListener listener : _routingListeners) {
						listener.routingSucceeded(json);
					}
				} catch (Exception ex) {
					for (RoutingListener listener : _routingListeners) {
						// A reply's status reports its mapped text, any other failure a fixed one.
						listener.routingFailed(failure);
					}
				} finally {
					if (urlBufferReader != null) {
						try {
							urlBufferReader.close();
						} catch (Exception ex) {
							// Ignore...
						}
					}
					if (con != null) {
						con.disconnect();
					}
				}
			}
		};
		thread.start();
	}
}
