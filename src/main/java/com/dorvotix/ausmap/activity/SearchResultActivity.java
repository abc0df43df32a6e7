/*
 * Lists the addresses of SearchManager's last search and lets the user load further pages or pick
 * one. onCreate needs a last result to exist; when fewer rows than the total are shown, a Load
 * More Result row follows the addresses. Tapping that row swaps it for a Loading row and fetches
 * the next page on a background thread; the callbacks, posted to the main thread, replace Loading
 * with new addresses or restore Load More on error. Tapping an address records it as viewed and
 * returns its position to the caller.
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
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotix.ausmap.iface.SearchListener;
import com.dorvotix.ausmap.manager.SearchManager;
import com.dorvotix.ausmap.manager.ViewedResultManager;
import com.dorvotix.ausmap.model.Address;
import com.dorvotix.ausmap.model.SearchResult;

import java.util.ArrayList;

public class SearchResultActivity extends Activity implements AdapterView.OnItemClickListener, SearchListener {
	private TextView _searchTermTextView = null;
	private ListView _searchResultView = null;
	private Handler _handler = null;
	private ArrayAdapter<String> _resultAdapter = null;
	
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.searchresultview);

    	_searchTermTextView = (TextView) findViewById(R.id.searchTermTextView);
   		
    	_searchResultView = (ListView) findViewById(R.id.searchResultListView);

    	_handler = new Handler();
    	
    	// assign last search result
		String searchTerm = SearchManager.getInstance().getLastSearchTerm();
		// Expected non-null: SearchByLocationActivity only starts this screen after a successful
		// search or when a last result exists.
		SearchResult searchResult = SearchManager.getInstance().getLastSearchResult();
				
		ArrayList<Address> addresses = searchResult.getAddresses();
		_resultAdapter = new ArrayAdapter<String>(this,R.layout.resultview,R.id.resultFtsTextView);
		for (int i=0;i<addresses.size();i++)
		{
			Address aAddress = addresses.get(i);
		     String address = aAddress.getAddress();
		     String place = aAddress.getPlace();
		     if (place.equals("")==true)
		    	 _resultAdapter.add(address);
		     else
		    	 _resultAdapter.add( Html.fromHtml("<b>"+place+"</b>"+"<br />" + address).toString() );
		}
		// The extra row is appended only while fewer rows are shown than the result's total.
		if (_resultAdapter.getCount() < SearchManager.getInstance().getLastSearchResult().getTotal())
			_resultAdapter.add("Load More Result ...");
		
		_searchTermTextView.setText(Html.fromHtml("Search Term: <b>"+searchTerm+"</b>"));
		_searchResultView.setAdapter(_resultAdapter);
		
    	_searchResultView.setOnItemClickListener(this);
    	
    	SearchManager.getInstance().addSearchListener(this);
	}

	@Override
	protected void onDestroy() {
		// the finished screen takes no more results
		SearchManager.getInstance().removeSearchListener(this);
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The load-more row is the only row after the addresses, so an index equal to the last
		// result's address count means it was tapped.
		int selectedIndex = _searchResultView.getCheckedItemPosition();
		
		// if it is the "Load More Result ... "
		// add it to the list
		// and perform search in another thread
		if (selectedIndex == SearchManager.getInstance().getLastSearchResult().getAddresses().size()) {
			final SearchResult searchResult = SearchManager.getInstance().getLastSearchResult();

			// Next page number from the addresses already held: with a page size of 20 and 40
			// addresses loaded, 40 / 20 + 1 gives page 3.
			final int pageIndex = searchResult.getAddresses().size() / SearchManager.DEFAULT_PAGE_SIZE + 1;

			// The bounds and term of the last search are reused so the next page comes from the
			// same query.
			final double top = searchResult.getTop();
			final double left = searchResult.getLeft();
			final double bottom = searchResult.getBottom();
			final double right = searchResult.getRight();
			
			final String searchTerm = SearchManager.getInstance().getLastSearchTerm();
			
			// The load-more row becomes a placeholder, which searchLocationSucceeded or
			// searchError takes out again.
			_resultAdapter.remove("Load More Result ...");
			_resultAdapter.add("Loading ...");
			
			Thread loadMoreThread = new Thread(new Runnable(){
				public void run() {
					SearchManager.getInstance().search(searchTerm,pageIndex,SearchManager.DEFAULT_PAGE_SIZE,top,left,bottom,right);
				}
			});
			loadMoreThread.start();
		}
		else {
			Address address = SearchManager.getInstance().getLastSearchResult().getAddresses().get(selectedIndex);
			
			// Recorded so it appears in the viewed list of SearchByLocationActivity.
			ViewedResultManager.getInstance().addViewedResult(address);
			
			double longitude = address.getLongitude();
			double latitude = address.getLatitude();

			Bundle bundle = new Bundle();
			bundle.putInt("svId",address.getSvId());
			bundle.putString("address",address.getPlace()+", "+address.getAddress());
			bundle.putDouble("bubbleLongitude",longitude);
			bundle.putDouble("bubbleLatitude",latitude);
			

			// to Map View
			Intent result = new Intent();
			result.putExtra("result",bundle);

			setResult(RESULT_OK,result);
			finish();
		}
	}

	public void searchError(final String errorMessage) {
		// Shown as a dialog; a page that failed to load gives its load-more row back.
		_handler.post(new Runnable() {
	
			public void run() {
				// getPosition gives -1 when the placeholder is absent, so the load-more row is
				// only restored when a page load was in progress.
				if (_resultAdapter.getPosition("Loading ...") != -1) {
					_resultAdapter.remove("Loading ...");
					_resultAdapter.add("Load More Result ...");
				}
				if (!isFinishing())
				{
					AlertDialog alert = new AlertDialog.Builder(SearchResultActivity.this).create();
					alert.setMessage("Error: "+errorMessage);
					alert.show();
				}
			}
		});
	}

	public void searchLocationSucceeded(SearchResult searchResult) {
		final ArrayList<Address> addresses = searchResult.getAddresses();

		_handler.post(new Runnable() {

			public void run() {
				// New rows get only the address text, without the place name used in onCreate.
				_resultAdapter.remove("Loading ...");
				for (int i=0;i<addresses.size();i++)
				{
					Address address = addresses.get(i);
					_resultAdapter.add(address.getAddress());
				}
				// The total is read again from SearchManager's last result, and the load-more row
				// returns while the list is still short of it.
				if (_resultAdapter.getCount() < SearchManager.getInstance().getLastSearchResult().getTotal())
					_resultAdapter.add("Load More Result ...");
			}
		});
	}
	
	/**
	 * Map reference and book results do not apply to this list.
	 */
	public void searchMapReferenceSucceeded(int count, double longitude, double latitude) {
	}
	
	public void searchForBookSucceeded(String tip, String state, String book, String grid) {
		}
}
