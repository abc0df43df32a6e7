/*
 * Lists the names of the amenities from the last search held by SearchAmenityManager, in the order
 * stored, or a single "Empty Result" row when that list is empty.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvotix.ausmap.manager.SearchAmenityManager;
import com.dorvotix.ausmap.model.Amenity;

import java.util.ArrayList;

public class SearchAmenityResultActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView _searchAmenityResultListView = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.searchamenityresultview);
    	
    	ArrayAdapter<String> searchAmenityResultAdapter = new ArrayAdapter<String>(this, R.layout.resultview, R.id.resultFtsTextView);
    	// Reads the result already stored by the manager. No new search is started here.
    	ArrayList<Amenity> amenities = SearchAmenityManager.getInstance().getLastSearchResult();
    	if (amenities.size() > 0) {
	    	for (Amenity amenity : amenities) {
	    		searchAmenityResultAdapter.add(amenity.getName());
	    	}
    	} else
    		searchAmenityResultAdapter.add("Empty Result");
    	
    	_searchAmenityResultListView = (ListView)this.findViewById(R.id.amenitySearchResultListView);
    	// Rows use resultview, with each name placed in resultFtsTextView.
    	_searchAmenityResultListView.setAdapter(searchAmenityResultAdapter);
    }
    
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		
	}

}
