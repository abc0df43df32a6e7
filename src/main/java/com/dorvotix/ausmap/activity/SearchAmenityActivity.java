/*
 * Searches for amenities of a chosen category within a chosen radius of the map's current centre.
 * The activity registers itself with SearchAmenityManager, requests the category list, and shows a
 * progress dialog until a category callback arrives. Callbacks can arrive off the main thread, so
 * each one posts its view work through _handler. A search runs findNearbyAmenities on a new thread
 * with the button disabled. A non-empty result picks a zoom level that shows at least one amenity,
 * turns on the POI layer, zooms the map and closes the screen.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dorvotix.ausmap.iface.AmenityListener;
import com.dorvotix.ausmap.manager.LayerManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.manager.SearchAmenityManager;
import com.dorvotix.ausmap.model.Amenity;
import com.dorvotix.ausmap.util.PointUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;

public class SearchAmenityActivity extends Activity implements AmenityListener, View.OnClickListener {
	private Spinner _radiusSpinner = null;
	private Spinner _categorySpinner = null;
	private Button _searchButton = null;
	/**
	 * Maps category id to name, kept in key order by the TreeMap. The spinner is filled from
	 * values() in that order.
	 */
	private TreeMap<Integer, String> _categories = null;
	private Handler _handler = null;
	private ProgressDialog _retrieveCategoryProgress = null;
	private AlertDialog _dialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.searchamenityview);
    	_handler = new Handler();
    	
    	// The radius choices are kept as text and parsed as a double when the search starts.
    	ArrayAdapter<String> radiusSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.amenityitemview, R.id.resultFtsTextView);
    	radiusSpinnerAdapter.add("1.5");
    	radiusSpinnerAdapter.add("3");
    	radiusSpinnerAdapter.add("5");
    	radiusSpinnerAdapter.add("10");
    	_radiusSpinner = (Spinner)findViewById(R.id.radiusSpinner);
    	_radiusSpinner.setAdapter(radiusSpinnerAdapter);
    	
    	_categorySpinner = (Spinner)findViewById(R.id.categorySpinner);
    	
    	_searchButton = (Button)findViewById(R.id.searchAmenityButton);
    	_searchButton.setOnClickListener(this);
    	
    	SearchAmenityManager searchAmenityManager = SearchAmenityManager.getInstance();
    	// The listener is added before the request, so a quick reply still reaches this activity.
    	// onDestroy removes it.
    	searchAmenityManager.addAmenityListener(this);
    	searchAmenityManager.retrieveCategories();
    	
    	_retrieveCategoryProgress = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
    	_retrieveCategoryProgress.getWindow().setFlags(2006, 2006);
    	_retrieveCategoryProgress.setMessage("Retrieving categories");
    	_retrieveCategoryProgress.show();
    	
    	_dialog = new AlertDialog.Builder(this).create();
        _dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
    	// the finished screen takes no more results
    	SearchAmenityManager.getInstance().removeAmenityListener(this);
    	super.onDestroy();
    }
    
	public void amenityCategoryRetrieved(TreeMap<Integer, String> categories) {
		// Stored here for the posted runnable and for onClick, which maps the chosen name back to
		// its id.
		_categories = categories;
		
    	_handler.post(new Runnable() { 
    	     public void run() {
    	    	 Collection<String> categoriesString = _categories.values();
    	    	 ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(SearchAmenityActivity.this, R.layout.amenityitemview, R.id.resultFtsTextView);
    	    	 
    	    	 for (String category : categoriesString) {	    	
    	    		 categorySpinnerAdapter.add(category);
    	    	 }
    	    	 
    	    	 _categorySpinner.setAdapter(categorySpinnerAdapter);
    	    	 
    	    	 _retrieveCategoryProgress.cancel();
    	     }
    	});
	}

	public void amenityCategoryRetrievalError(final String errorMessage) {
		_handler.post(new Runnable() { 
    	     public void run() {
    	    	 // No dialog is shown while the activity is finishing. The progress dialog is
    	    	 // cancelled either way.
    	    	 if (!isFinishing()) {
    	    		 _dialog.setMessage("Cannot retrieve category at this time.\nCause: " + errorMessage);
    	    		 _dialog.show();
    	    	 }
    	    	 
    	    	 // Without categories the spinner stays empty, and onClick then ignores the search
    	    	 // button.
    	    	 _retrieveCategoryProgress.cancel();
    	     }
    	});
	}

	public void amenityRetrieved(final ArrayList<Amenity> amenities) {
		// An empty result re-enables the button and keeps the screen open, so the user can change
		// the search.
		if (amenities.size() == 0) {
			_handler.post(new Runnable() { 
	    	     public void run() {
	    	    	_searchButton.setText("Search");
	    	    	_searchButton.setEnabled(true);
	    	    	
	    	    	if (!isFinishing()) {
	    	    		_dialog.setMessage("Empty Result");
	    	    		_dialog.show();
	    	    	}
	    	     }
	    	});
		} else {
			_handler.post(new Runnable() { 
	    	     public void run() {
	    	    	 // The display size serves as the visible map area when testing which
	    	    	 // amenities fit on screen.
	    	    	 int mapWidth = SearchAmenityActivity.this.getWindowManager().getDefaultDisplay().getWidth();  
	    	    	 int mapHeight = SearchAmenityActivity.this.getWindowManager().getDefaultDisplay().getHeight();
	    	    	 float centreX = MapManager.getInstance().getCentreX();
	    	    	 float centreY = MapManager.getInstance().getCentreY();
	    	    	 // The current centre is turned into longitude/latitude so it can be projected
	    	    	 // again at each trial level.
	    	    	 double[] longlat = PointUtilities.pixelToLonglat(centreX, centreY, MapManager.getInstance().getLevel());
	    	    	 int level = 11;
	    	    	 float top = 0, left = 0, bottom = 0, right = 0;
	    	    	 // zoom out from level 11 until at least one amenity lies on screen
	    	    	 for (;level>1;level--) {
	    	    		 boolean oneVisible = false;
	    	    		 float[] newCentre = PointUtilities.longlatToPixel(longlat[0], longlat[1], level);
	    	    		 centreX = newCentre[0];
	    	    		 centreY = newCentre[1];
	    	    		 // The screen box is centred on the map centre using half sizes. On a
	    	    		 // 480x800 display it spans 240 pixels left and right and 400 up and down.
	    	    		 top = centreY - (mapHeight >> 1);
	    	    		 left = centreX - (mapWidth >> 1);
	    	    		 bottom = centreY + (mapHeight >> 1);
	    	    		 right = centreX + (mapWidth >> 1);
	    	    		 for (Amenity amenity : amenities) {
	    		    		 double longitude = amenity.getLongitude();
	    		    		 double latitude = amenity.getLatitude();
	    		    		 float[] amenityPixel = PointUtilities.longlatToPixel(longitude, latitude, level);
	    		    		 if (amenityPixel[0] >= left && amenityPixel[0] <= right && amenityPixel[1] >= top && amenityPixel[1] <= bottom) {
	    		    			 oneVisible = true;
	    		    			 break;
	    		    		 }
	    		    	 }
	    	    		 
	    	    		 if (oneVisible)
	    	    			 break;
	    	    	 }
	    	    	 
	    	    	 // The button is restored before finish, so it is ready if the screen is shown
	    	    	 // again.
	    	    	 _searchButton.setText("Search");
	    	    	 _searchButton.setEnabled(true);
	    	    	 LayerManager.getInstance().setPoiLayerActive(true);
	    	    	 // Only the level changes here. The centre stays where the search was made
	    	    	 // from.
	    	    	 MapManager.getInstance().goToLevel(level);
	    	    	 SearchAmenityActivity.this.finish();
	    	     }
	    	 });
		}
	}

	public void amenityRetrievalFailed(final String errorMessage) {
		_handler.post(new Runnable() { 
    	     public void run() {
    	    	 _searchButton.setText("Search");
    	    	 _searchButton.setEnabled(true);
    	    	 
    	    	 if (!isFinishing()) {
    	    		 _dialog.setMessage("Error: " + errorMessage);
    	    		 _dialog.show();
    	    	 }
    	     }
    	 });
	}

	public void onClick(View v) {
		// without the categories, which failed to arrive, there is no category to search
		if (v == _searchButton && _categorySpinner.getSelectedItem() != null) {
			final String radius = _radiusSpinner.getSelectedItem().toString();
			String category = _categorySpinner.getSelectedItem().toString();
			final int categoryOrder = _categorySpinner.getSelectedItemPosition();
			// Stays -1 if the chosen name matches no category.
			int categoryId = -1;
			Set<Integer> keys = _categories.keySet();
			Collection<String> values = _categories.values();
			int i = 0;
			String value = null;
			// values() and keySet() of a TreeMap iterate in the same key order, so the i-th value
			// pairs with the i-th key. With {3:"Bank", 7:"Cafe"}, choosing "Cafe" stops at i=1 and
			// gives id 7.
			for (i=0;i<values.size();i++) {
				value = values.toArray()[i].toString();
				if (value.equals(category)) {
					categoryId = Integer.parseInt(keys.toArray()[i].toString());
					break;
				}
					
			}
			 
			final int finalCategoryId = categoryId;
			MapManager mapManager = MapManager.getInstance();
			// The centre is read on the main thread at click time, before the worker starts.
			final double[] centreLonglat = PointUtilities.pixelToLonglat(mapManager.getCentreX(), mapManager.getCentreY(), mapManager.getLevel());
			Thread thread = new Thread(new Runnable() {      	
				public void run() {
					SearchAmenityManager.getInstance().findNearbyAmenities(centreLonglat[0], centreLonglat[1], Double.parseDouble(radius), finalCategoryId, categoryOrder);
				}
			});
			thread.start();
			// The button stays disabled until a result or failure callback re-enables it, so no
			// second search starts meanwhile.
			_searchButton.setText("Searching ...");
            _searchButton.setEnabled(false);
		}
	}
}
