/*
 * Searches a street directory by book, page and grid and moves the shared map to the position
 * found. The search runs on a background thread, which registers this activity with SearchManager
 * just before searching; every callback removes it again, and UI work is posted to a Handler made
 * on the main thread. A match calls MapManager.goToPosition and closes the screen; no match or an
 * error shows a dialog and re-enables the search button.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorvotix.ausmap.iface.SearchListener;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.manager.SearchManager;
import com.dorvotix.ausmap.model.SearchResult;

public class SearchByMapReferenceActivity extends Activity implements View.OnClickListener, SearchListener {
	private Spinner _bookSpinner = null;
	private EditText _pageEditText = null;
	private EditText _gridEditText = null;
	private Button _searchButton = null;
	/**
	 * Book keys sent to SearchManager, in the same order as the labels added to the spinner in
	 * onCreate; the spinner position indexes this array, so the two must be changed together.
	 */
	private String _books[] = null;
	private Handler _handler = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.searchbymapreferenceview);
		
		_handler = new Handler();
		
		_books = new String[] { "Melway","VicRoads","SydwayGS","SydwayCC","WAStreetSmart","Brisway" };
		
		ArrayAdapter<String> booksAdapter = new ArrayAdapter<String>(this,R.layout.amenityitemview,R.id.resultFtsTextView);
		booksAdapter.add("Melway Greater Melbourne");
		booksAdapter.add("Vic Roads Street Directory");
		booksAdapter.add("Sydway Greater Sydney");
		booksAdapter.add("Sydway Central Coast");
		booksAdapter.add("WA Street Smart");
		booksAdapter.add("Brisway");
		
		_bookSpinner = (Spinner) findViewById(R.id.bookSpinner);
		_bookSpinner.setAdapter(booksAdapter);
		
		_pageEditText = (EditText) findViewById(R.id.pageEditText); 
		_gridEditText = (EditText) findViewById(R.id.gridEditText);
		_searchButton = (Button) findViewById(R.id.searchMapReferenceButton);
		_searchButton.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		if (v == _searchButton) {
			final String bookName = _books[_bookSpinner.getSelectedItemPosition()];
			final String page = _pageEditText.getText().toString().trim();
			final String grid = _gridEditText.getText().toString().trim();
			// Page is checked before grid, so only the first missing field is reported.
			if (page.equals(""))
			{
				if (!isFinishing())
				{
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle(R.string.appName);
					alert.setMessage("Please enter the page");
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}
			else if (grid.equals(""))
			{
				if (!isFinishing())
				{
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle(R.string.appName);
					alert.setMessage("Please enter the grid");
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}
			else
			{
				_searchButton.setText("Searching...");
				_searchButton.setEnabled(false);
				Thread t = new Thread(new Runnable() {
					public void run() {
						SearchManager searchManager = SearchManager.getInstance();
						// Registered just before each search; each callback below removes it
						// again.
						searchManager.addSearchListener(SearchByMapReferenceActivity.this);
						searchManager.search(bookName, page, grid);
					}
				});
				t.start();
			}
		}
	}
	
	/**
	 * Only drops the listener, and does so on the calling thread rather than through the handler.
	 */
	public void searchLocationSucceeded(SearchResult searchResult) {
		SearchManager searchManager = SearchManager.getInstance();
		searchManager.removeSearchListener(this);
	}

	public void searchMapReferenceSucceeded(int count, final double longitude, final double latitude) {
		// Removal is posted first and the handler runs posts in order, so the listener is gone
		// before the runnable below runs.
		_handler.post(new Runnable() {
			public void run() {
				SearchManager searchManager = SearchManager.getInstance();
				searchManager.removeSearchListener(SearchByMapReferenceActivity.this);
			}
		});
		// A count of zero means no match: show Not Found and let the user search again; any other
		// count moves the map.
		if (count == 0) {
			_handler.post(new Runnable() {
				public void run() {
					if (!isFinishing())
					{
						AlertDialog alert = new AlertDialog.Builder(SearchByMapReferenceActivity.this).create();
						alert.setTitle(R.string.appName);
						alert.setMessage("Not Found");
						alert.setCanceledOnTouchOutside(true);
						alert.show();
					}
					_searchButton.setText("Search");
					_searchButton.setEnabled(true);
				}
			});
		}
		else {
			_handler.post(new Runnable() {
	
				public void run() {
					MapManager mapManager = MapManager.getInstance();
					// Moves the map through the shared MapManager, then finishes without setting a
					// result.
					mapManager.goToPosition(longitude, latitude, 13);
					finish();
				}
			});
		}
	}
	
	public void searchError(final String errorMessage) {
		_handler.post(new Runnable() {
			public void run() {
				SearchManager searchManager = SearchManager.getInstance();
				searchManager.removeSearchListener(SearchByMapReferenceActivity.this);
	
				// Listener removal and button reset happen before the finishing check, so they run
				// even when no dialog is shown.
				_searchButton.setText("Search");
				_searchButton.setEnabled(true);
		
				if (!isFinishing())
				{
					AlertDialog alert = new AlertDialog.Builder(SearchByMapReferenceActivity.this).create();
					alert.setTitle(R.string.appName);
					alert.setMessage(errorMessage);
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}
		});
	}
	
	/**
	 * Book searches are not handled on this screen.
	 */
	@Override
	public void searchForBookSucceeded(String tip, String state, String book,
			String grid) {
		
	}
}
