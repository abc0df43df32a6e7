/*
 * Lets the user search for places inside a map boundary given by the caller, or reopen an address
 * viewed before. onCreate reads the boundary, fills the list from ViewedResultManager and
 * registers with SearchManager. A search runs on its own thread, and its outcome comes back
 * through the SearchListener callbacks, which post UI work to a Handler. On success the listener
 * is dropped and SearchResultActivity is started for a result; an OK result is passed back to this
 * screen's caller, otherwise the listener is registered again.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvotix.ausmap.iface.SearchListener;
import com.dorvotix.ausmap.manager.SearchManager;
import com.dorvotix.ausmap.manager.ViewedResultManager;
import com.dorvotix.ausmap.model.Address;
import com.dorvotix.ausmap.model.SearchResult;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchByLocationActivity extends Activity implements View.OnClickListener, 
													 AdapterView.OnItemClickListener,
													 SearchListener {
	private EditText _searchEditText = null;
	private ListView _previouslyViewedResultListView = null;
	private Button _searchButton = null;
	private Button _lastSearchResultButton = null;
	private Handler _handler = null;
	/**
	 * Bounds of the area searched, copied from the caller's boundary bundle in onCreate; the -1
	 * values are only held until then.
	 */
	private double _top = -1;
	private double _left = -1;
	private double _bottom = -1;
	private double _right = -1;
	
	/**
	 * Drops this screen as a listener before starting the result screen, so pages loaded there are
	 * not also delivered here; onActivityResult adds it back. Request code 1 must match the check
	 * in onActivityResult.
	 */
	private void _showSearchResultActivity() {
		if (!isFinishing()) {
			Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
			SearchManager.getInstance().removeSearchListener(this);
			startActivityForResult(searchResultIntent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result carries the address chosen in SearchResultActivity, so it is handed on
		// unchanged to whoever started this screen.
		if (requestCode==1 && resultCode==RESULT_OK) {
			// to map view
			setResult(RESULT_OK,data);
			finish();
		}
		else {
			// Any other return means nothing was picked, so listen again for the next search
			// started here.
			SearchManager.getInstance().addSearchListener(this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.searchbylocationview);
		
		_searchEditText = (EditText) findViewById(R.id.searchFtsEditText);
		
        // The caller must supply this bundle; getBundleExtra returns null without it and the next
        // line would throw.
        Bundle bundle = getIntent().getBundleExtra("boundary");
		_top = bundle.getDouble("top");
		_left = bundle.getDouble("left");
		_bottom = bundle.getDouble("bottom");
		_right = bundle.getDouble("right");
        
        // assign previously viewed result
        ViewedResultManager viewedResultManager = ViewedResultManager.getInstance();
		ArrayList<Address> viewedResult =  viewedResultManager.getViewedResults();
		ArrayList<String> viewedResultString = new ArrayList<String>();

		Iterator<Address> it = viewedResult.iterator();
		while (it.hasNext()) {
		     Address aAddress = it.next();
		     String address = aAddress.getAddress();
		     String place = aAddress.getPlace();
		     // Addresses without a place name show the address alone; otherwise the place is put
		     // on a line above the address.
		     if (place.equals("")==true)
		    	 viewedResultString.add(address);
		     else
		    	 viewedResultString.add( Html.fromHtml("<b>"+place+"</b>"+"<br />" + address).toString() );
		}		
		ArrayAdapter<String> resultAdapter = new ArrayAdapter<String>(this,R.layout.resultview,R.id.resultFtsTextView,viewedResultString);
		_previouslyViewedResultListView = (ListView) findViewById(R.id.previouslyViewedResultListView);
		_previouslyViewedResultListView.setAdapter(resultAdapter);    
		_previouslyViewedResultListView.setOnItemClickListener(this);
		
		_searchButton = (Button) findViewById(R.id.searchFtsButton);
		_searchButton.setOnClickListener(this);
	
		_lastSearchResultButton = (Button) findViewById(R.id.lastSearchResultButton);
		_lastSearchResultButton.setOnClickListener(this);
		// With no earlier result there is nothing for SearchResultActivity to show, since it reads
		// the last result in its own onCreate.
		if (SearchManager.getInstance().getLastSearchResult() == null)
			_lastSearchResultButton.setEnabled(false);
		
		// Created on the main thread, so runnables posted from search callbacks on other threads
		// run there.
		_handler = new Handler();
		
		SearchManager.getInstance().addSearchListener(this);
	}

	@Override
	protected void onDestroy() {
		// the finished screen takes no more results
		SearchManager.getInstance().removeSearchListener(this);
		super.onDestroy();
	}
	
	// _previouslyViewedResultListView
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row index is used directly on getViewedResults, which holds because the adapter was
		// built from that list in the same order.
		int selectedIndex = _previouslyViewedResultListView.getCheckedItemPosition();
			
		ArrayList<Address> viewedResult = ViewedResultManager.getInstance().getViewedResults();	
		Address address = viewedResult.get(selectedIndex);
		double longitude = address.getLongitude();
		double latitude = address.getLatitude();
		
		Bundle bundle = new Bundle();
		bundle.putInt("svId",address.getSvId());
		bundle.putString("address",address.getPlace()+", "+address.getAddress());
		// Unlike the bundle built in SearchResultActivity, this one also sets centre to true.
		bundle.putBoolean("centre",true);
		bundle.putDouble("bubbleLongitude",longitude);
		bundle.putDouble("bubbleLatitude",latitude);
		
		// to Map View
		Intent result = new Intent();
		result.putExtra("result",bundle);
	
		setResult(RESULT_OK,result);
		finish();
	
	}
	
	@Override
	public void onClick(View v) {
		if (v == _searchButton) {
			final String searchTerm = _searchEditText.getText().toString().trim();
			// The term is trimmed first, so input of only spaces counts as empty and brings up the
			// prompt instead of a search.
			if (searchTerm.equals(""))
			{
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage("Please enter the search term");
				alert.show();
				_searchEditText.requestFocus();
			}
			else
			{
				// The button stays disabled until searchError or searchLocationSucceeded restores
				// it, blocking a second search while one runs.
				_searchButton.setText("Searching...");
				_searchButton.setEnabled(false);
				Thread searchThread = new Thread(new Runnable() {
	
					public void run() {
						SearchManager searchManager = SearchManager.getInstance();												
						// Requests page 1 with the default page size, inside the boundary read in
						// onCreate.
						searchManager.search(searchTerm,1,SearchManager.DEFAULT_PAGE_SIZE,_top,_left,_bottom,_right);
					}
				});
				searchThread.start();
			}
		}
		else if (v == _lastSearchResultButton){
			_showSearchResultActivity();
		}
	}

	public void searchError(final String errorMessage) {
		_handler.post(new Runnable(){
	
			public void run() {
				// The dialog is skipped while finishing, but the button is reset either way.
				if (!isFinishing())
				{
					AlertDialog alert = new AlertDialog.Builder(SearchByLocationActivity.this).create();
					alert.setMessage(errorMessage);
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
					
				_searchButton.setText(R.string.searchFtsButtonText);
				_searchButton.setEnabled(true);
			}
		});
	}

	public void searchLocationSucceeded(SearchResult searchResult) {
		_handler.post(new Runnable() {
	
			public void run() {
				// The result screen reads the outcome from SearchManager's last result, not from
				// this argument.
				_showSearchResultActivity();
				_searchButton.setText(R.string.searchFtsButtonText);
				_searchButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * Map reference and book searches are not started here, so these callbacks do nothing.
	 */
	public void searchMapReferenceSucceeded(int count, double longitude, double latitude) {
	}
	
	public void searchForBookSucceeded(String tip, String state, String book, String grid) {
		}
}
