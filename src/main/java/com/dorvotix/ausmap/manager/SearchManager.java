package com.dorvotix.ausmap.manager;

import android.os.Looper;

import com.dorvotix.ausmap.iface.SearchListener;
import com.dorvotix.ausmap.model.Address;
import com.dorvotix.ausmap.model.SearchResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton for location, map-reference and book searches. Each search blocks on the network in
 * the calling thread and reports through the registered listeners.
 */
public class SearchManager
{
	public static final int DEFAULT_PAGE_SIZE = 20;
	public static final String SEARCH_LOCATION_URL = "http://api.mapservice.example/sdsearch.php";
	public static final String SEARCH_MAP_REFERENCE_URL = "http://www.mapservice.example/sd3/ws/search_by_mapref.php";
	public static final String SEARCH_FOR_BOOK_URL = "http://m0.mapservice.example/wsgi/sdmap/bookref?jsoncallback=%20&";
	public static final String SV_CHECK_URL = "http://www.mapservice.example/sd3/ws/sv_thumb.php?";
		
	private static SearchManager _searchManager = null;
	
	// Searching threads walk the listeners while the UI thread adds and removes them, and a
	// listener may remove itself while it is called, so each walk goes over a copy.
	private CopyOnWriteArrayList<SearchListener> _searchListeners = null;
	private SearchResult _lastSearchResult = null;
	private String _lastSearchTerm = null;
	
	private SearchManager()
	{
		this._searchListeners = new CopyOnWriteArrayList<SearchListener>();
	}
	
	public static SearchManager getInstance() 
	{
		if (null == _searchManager) {
			_searchManager = new SearchManager();
		}
		return _searchManager;
	}
	
	/**
	 * The search.
	 * @param inputUser - The user input.
	 * @param pageIndex - The page index to start with.
	 * @param pageSize - The page size.
	 * @param top - The top boundary.
	 * @param left - The left boundary.
	 * @param bottom - The bottom boundary.
	 * @param right - The right boundary.
	 */
	public void search(String inputUser, int pageIndex, int pageSize, double top, double left, double bottom, double right)
	{
		// Must run on a thread that has no Looper yet; Looper.prepare throws if one already
		// exists, the main thread included.
		Looper.prepare();
		
		// Stored before the request, so the term is kept even when the search fails.
		this._lastSearchTerm = inputUser;
		
		StringBuffer searchUrlBuffer = new StringBuffer();
		searchUrlBuffer.append(SEARCH_LOCATION_URL);
		searchUrlBuffer.append("?q=");
		// Form encoding, so that characters such as '&', '#', '+' and '%' reach the service as part
		// of the term.
		searchUrlBuffer.append(URLEncoder.encode(inputUser));
		searchUrlBuffer.append("&pi=");
		searchUrlBuffer.append(pageIndex);
		searchUrlBuffer.append("&ps=");
		searchUrlBuffer.append(pageSize);
		// Asks for XML output, which the DOM parsing below depends on.
		searchUrlBuffer.append("&ot=xml&uid=YOUR_API_UID");
		
		HttpURLConnection con = null;
		try {
			ArrayList<Address> addresses = new ArrayList<Address>();
			URL url = new URL(searchUrlBuffer.toString());
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs where the parser allows it, otherwise at least do not expand entities
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbFactory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// Read through con, which finally releases.
			con = (HttpURLConnection)url.openConnection();
			Document document = builder.parse(con.getInputStream());
			// total must exist and have text, or the search is reported as an error. flag and
			// comment must exist as elements but may be empty, which gives "".
			int total = Integer.parseInt(document.getElementsByTagName("total").item(0).getFirstChild().getNodeValue());
			Node node = document.getElementsByTagName("flag").item(0).getFirstChild();
			String flag = "";
			if (node != null) {
				flag = node.getNodeValue();
			}
			node = document.getElementsByTagName("comment").item(0).getFirstChild();
			String comment = "";
			if (node != null) {
				comment = node.getNodeValue();
			}
			// The four lists are paired by index: the i-th address goes with the i-th place,
			// longitude and latitude. Each address therefore needs all three counterparts, though
			// an empty place gives "".
			NodeList addressesNode = document.getElementsByTagName("address");
			NodeList placesNode = document.getElementsByTagName("place");
			NodeList longitudesNode = document.getElementsByTagName("longitude");
			NodeList latitudesNode = document.getElementsByTagName("latitude");
			for (int i=0,l=addressesNode.getLength(); i<l; i++) {
				String address = addressesNode.item(i).getFirstChild().getNodeValue();
				
				Node placeNode = placesNode.item(i).getFirstChild();
				String place = "";
				if(placeNode != null) {
					place = placeNode.getNodeValue();
				}
				double longitude = Double.parseDouble(longitudesNode.item(i).getFirstChild().getNodeValue());
				double latitude = Double.parseDouble(latitudesNode.item(i).getFirstChild().getNodeValue());
				
				Address addr = new Address(address, place, longitude, latitude, -1);
				addresses.add(addr);
				System.gc();
			}
			
			SearchResult searchResult = new SearchResult(total, top, left, bottom, right, flag, comment, addresses);
			// Page 1 starts a new stored result, and later pages add their addresses to it. A
			// later page that arrives before any page-1 success finds no stored result, and the
			// search is reported as an error. Listeners get only this page's result, not the
			// combined one.
			if (pageIndex == 1) {
				this._lastSearchResult = searchResult;
			}
			else {
				this._lastSearchResult.appendAddresses(addresses);
			}
			
			for (SearchListener listener : this._searchListeners) {
				listener.searchLocationSucceeded(searchResult);
			}
		} catch (Exception e) {
			for (SearchListener listener : this._searchListeners) {
				listener.searchError("Search Error. Please try again later");
			}
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					
				}
			}
		}
		System.gc();
	}
	
	/**
	 * The search by map reference.
	 * @param bookName - The book name.
	 * @param pageNo - The page no.
	 * @param gridRef - The grid reference.
	 */
	public void search(String bookName, String pageNo, String gridRef)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(SEARCH_MAP_REFERENCE_URL);
		strBuilder.append("?book=");
		strBuilder.append(bookName);
		strBuilder.append("&page=");
		strBuilder.append(pageNo);
		strBuilder.append("&grid=");
		strBuilder.append(gridRef);
		
		HttpURLConnection con = null;
		try {
			URL url = new URL(strBuilder.toString());
		
			con = (HttpURLConnection)url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			// The whole JSON object is expected on the first line of the response; nothing after
			// it is read.
			JSONObject jsonResponse = new JSONObject(reader.readLine());
			reader.close();
			
			int result = jsonResponse.getInt("Result");
			double longitude = -1;
			double latitude = -1;
			
			// Lon and Lat are read only when Result is positive. Otherwise listeners get -1 for
			// both along with the result code.
			if (result > 0) {
				longitude = jsonResponse.getDouble("Lon");
				latitude = jsonResponse.getDouble("Lat");
			}
			
			for (SearchListener listener : this._searchListeners) {
				listener.searchMapReferenceSucceeded(result, longitude, latitude);
			}			
		} catch (Exception e) {
			for (SearchListener listener : this._searchListeners) {
				listener.searchError("Search Error. Please try again later");
			}			
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}		
	}
	
	/**
	 * The search for book.
	 * @param longitude - The longitude to query.
	 * @param latitude - The latitude to query.
	 */
	public void search(double longitude, double latitude)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(SEARCH_FOR_BOOK_URL);
		strBuilder.append("&lon=");
		strBuilder.append(longitude);
		strBuilder.append("&lat=");
		strBuilder.append(latitude);
		
		HttpURLConnection con = null;
		try {
			URL url = new URL(strBuilder.toString());
		
			con = (HttpURLConnection)url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			// The line is expected to be one leading callback character, then "(", the JSON, then
			// ")". For example, a line of length 12 gives substring(2, 11), which is the nine
			// characters of the object.
			String jsonpLine = reader.readLine();
			String result = jsonpLine.substring(2, jsonpLine.length() - 1); //Strip the JSONP callback prefix and the enclosing brackets "()"
			JSONObject jsonResponse = new JSONObject(result);
			reader.close();
			
			String tip = jsonResponse.getString("tip");
			String state = jsonResponse.getString("state");
			String book = jsonResponse.getString("book");
			String grid = jsonResponse.getString("grid");
			
			for (SearchListener listener : this._searchListeners) {
				listener.searchForBookSucceeded(tip, state, book, grid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (SearchListener listener : this._searchListeners) {
				listener.searchError("Search Error. Please try again later");
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
	
	/**
	 * Adds the search listener for receiving the result.
	 * @param listener - The search listener.
	 */
	public void addSearchListener(SearchListener listener)
	{
		this._searchListeners.add(listener);
	}
	
	/**
	 * Removes the search listener.
	 * @param listener - The search listener.
	 */
	public void removeSearchListener(SearchListener listener)
	{
		this._searchListeners.remove(listener);
	}
	
	/**
	 * 
	 * @return - Returns the last search result.
	 */
	public SearchResult getLastSearchResult()
	{
		// Null until a page-1 search has succeeded.
		return this._lastSearchResult;
	}

	/**
	 * 
	 * @return - Returns the last search term.
	 */
	public String getLastSearchTerm()
	{
		return this._lastSearchTerm;
	}
}
