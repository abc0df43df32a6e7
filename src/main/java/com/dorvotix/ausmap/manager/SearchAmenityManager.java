/*
 * Fetches amenity categories and nearby-amenity results from a JSON web service and reports each
 * outcome to every registered AmenityListener. retrieveCategories does its request on a new thread
 * and caches the id-to-name map, so later calls notify listeners from the cache without a request.
 * findNearbyAmenities blocks the calling thread, so the caller supplies a worker thread. The
 * latest search list, and the category id and order passed to that search, are kept for later
 * reads through the getters. One shared instance is reached through getInstance, and listeners are
 * added and removed around the searches.
 */
package com.dorvotix.ausmap.manager;

import android.os.Looper;

import com.dorvotix.ausmap.iface.AmenityListener;
import com.dorvotix.ausmap.model.Amenity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchAmenityManager
{
	public static final String AMENITY_CATEGORY_URL = "http://www.mapservice.example/sd3/ws/amenity.php?cat=all";
	public static final String AMENITY_SEARCH_URL = "http://www.mapservice.example/sd3/ws/amenity.php?";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SearchAmenityManager _searchAmenityManager = null;
	
	// Searching threads walk the listeners while the UI thread adds and removes them, so each walk
	// goes over a copy that no change disturbs.
	private CopyOnWriteArrayList<AmenityListener> _amenityListeners = null;
	private ArrayList<Amenity> _lastSearchResult = null;
	/**
	 * Null until a category request succeeds; retrieveCategories treats null as not yet fetched,
	 * so a failed request leaves it null and the next call tries again.
	 */
	private TreeMap<Integer, String> _amenityCategories = null;
	/**
	 * Both hold -1 until findNearbyAmenities first runs.
	 */
	private int _lastCategoryId = -1;
	private int _lastCategoryOrder = -1;

	private SearchAmenityManager()
	{
		this._amenityListeners = new CopyOnWriteArrayList<AmenityListener>();
	}
	
	public static SearchAmenityManager getInstance() 
	{
		if (null == _searchAmenityManager) {
			_searchAmenityManager = new SearchAmenityManager();
		}
		return _searchAmenityManager;
	}
	
	/**
	 * Retrieves the amenity categories.
	 */
	public void retrieveCategories()
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() {
				boolean error = false;
				// A cached map skips the request; error stays false, so the listeners below get
				// the cached map.
				if (null == _amenityCategories) {
					TreeMap<Integer, String> categories = new TreeMap<Integer, String>();
					HttpURLConnection con = null;	
					BufferedReader reader = null;
					try {
						StringBuilder jsonString = new StringBuilder();
						URL url = new URL(AMENITY_CATEGORY_URL);
						
						con = (HttpURLConnection)url.openConnection();
					    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
						
						String line = null;
						while ((line = reader.readLine()) != null) {
							jsonString.append(line);
						}
						// Lines are joined with no separator, which JSON parsing tolerates; a
						// missing id or name, or a body that is not an array, throws, and the
						// catch reports a failure instead of a partial map.
						JSONArray jsonArray = new JSONArray(jsonString.toString());
						for (int i=0, l=jsonArray.length(); i<l; i++) {
							JSONObject categoryObject = jsonArray.getJSONObject(i);
							int id = categoryObject.getInt("id");
							String name = categoryObject.getString("name");
							// TreeMap keeps categories in ascending id order; a repeated id keeps
							// the last name.
							categories.put(id, name);
						}
						// Assigned only after the whole array is parsed, so a partial map is never
						// cached.
						_amenityCategories = categories;
					} catch (Exception e) {
						error = true;
						for (AmenityListener listener : _amenityListeners) {
							listener.amenityCategoryRetrievalError("Search Error. Please try again later");
						}
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
								
							}
						}
						if (con != null) {
							con.disconnect();
						}
					}
				}
		
				if (!error) {
					for (AmenityListener listener : _amenityListeners) {
						listener.amenityCategoryRetrieved(_amenityCategories);
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Search for nearby amenities.
	 * @param longitude - The longitude to search.
	 * @param latitude - The latitude to search.
	 * @param radius - the search radius.
	 * @param cat - The category id.
	 * @param order - The sort of order.
	 */
	public void findNearbyAmenities(double longitude, double latitude, double radius, int cat, int order)
	{
		// Looper.prepare throws if the thread already has a Looper, so this must run on a thread
		// that has none, such as a fresh worker thread, and only once per thread.
		Looper.prepare();
		
		// Stored before the request, so the getters reflect the latest request even when it fails;
		// order is only recorded and is not sent to the service.
		this._lastCategoryId = cat;
		this._lastCategoryOrder = order;
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(AMENITY_SEARCH_URL);
		strBuilder.append("cat=");
		strBuilder.append(cat);
		strBuilder.append("&lon=");
		strBuilder.append(longitude);
		strBuilder.append("&lat=");
		strBuilder.append(latitude);
		// For cat=3, longitude 151.2, latitude -33.8 and radius 2.0 the URL ends in
		// amenity.php?cat=3&lon=151.2&lat=-33.8&rad=2.0.
		strBuilder.append("&rad=");
		strBuilder.append(radius);
		
		ArrayList<Amenity> amenities = new ArrayList<Amenity>();
		HttpURLConnection con = null;
		BufferedReader reader = null;
		try {
			StringBuilder jsonString = new StringBuilder();
			URL url = new URL(strBuilder.toString());
			
			con = (HttpURLConnection)url.openConnection();
		    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				jsonString.append(line);
			}
			JSONArray jsonArray = new JSONArray(jsonString.toString());
			for (int i=0, l=jsonArray.length(); i<l; i++) {
				JSONObject amenityObject = jsonArray.getJSONObject(i);
				int id = amenityObject.getInt("id");
				String name = amenityObject.getString("name");
				String address = amenityObject.getString("address");
				String state = amenityObject.getString("state");
				String phone = amenityObject.getString("phone");
				String fax = amenityObject.getString("fax");
				String email = amenityObject.getString("email");
				String website = amenityObject.getString("website");
				String additionalInfo = amenityObject.getString("additional_info");
				String category = amenityObject.getString("category");
				double lon = amenityObject.getDouble("longitude");
				double lat = amenityObject.getDouble("latitude");
				double distance = amenityObject.getDouble("distance");
				
				amenities.add(new Amenity(id, lon, lat, distance, name, address, state, phone, fax, email, website, additionalInfo, category));
			}
			
			// Replaced only on full success, so a failed search keeps the previous list; listeners
			// receive the same list object that getLastSearchResult returns.
			this._lastSearchResult = amenities;
			for (AmenityListener listener : this._amenityListeners) {
				listener.amenityRetrieved(amenities);
			}
		} catch (Exception e) {
			for (AmenityListener listener : this._amenityListeners) {
				listener.amenityRetrievalFailed("Search Error. Please try again later");
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}	
	
	/**
	 * 
	 * @return - Returns the last search result.
	 */
	public ArrayList<Amenity> getLastSearchResult()
	{
		// Before any successful search an empty list is stored and returned, so callers never get
		// null, and later calls share that list until a search replaces it.
		if (this._lastSearchResult == null) {
			this._lastSearchResult = new ArrayList<Amenity>();
		}
		
		return this._lastSearchResult;
	}
	
	/**
	 * 
	 * @return - Returns the category id of the last search.
	 */
	public int getLastCategoryId()
	{
		return this._lastCategoryId;
	}
	
	/**
	 * 
	 * @return - Returns the order of the last search result.
	 */
	public int getLastCategoryOrder()
	{
		return this._lastCategoryOrder;
	}
	
	/**
	 * Adds the amenity listener for receiving the result.
	 * @param listener - The amenity listener.
	 */	
	public void addAmenityListener(AmenityListener listener)
	{
		this._amenityListeners.add(listener);
	}
	
	/**
	 * Removes the amenity listener.
	 * @param listener - The amenity listener.
	 */
	public void removeAmenityListener(AmenityListener listener)
	{
		this._amenityListeners.remove(listener);
	}
}
