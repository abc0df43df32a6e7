package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvotix.ausmap.manager.BookmarkManager;
import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.model.Bookmark;
import com.dorvotix.ausmap.util.PointUtilities;

import java.util.ArrayList;

/**
 * Activity class for view and edit bookmark function for SDMap.
 * <p>
 * View and edit bookmark allows the user to view the bookmarked locations and
 * edit them by rename or delete the location from the bookmark. This class
 * extends the Activity parent class as a view for user interaction.
 */
public class ViewEditBookmarkActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Unique id to map onActivityResult() to rename bookmark request.
	 */
	private final int RENAME_REQUEST_CODE = 1;
	
	/**
	 * Unique id to map onActivityResult() to add bookmark request.
	 */
	private final int ADD_REQUEST_CODE = 2;
	
	/**
	 * Temporary hold for bookmark id to be renamed.
	 */
	private int _renameBookmarkId;
	
	/**
	 * Reference to the bookmark view.
	 */
	private ListView _bookmarkListView;
	
	/**
	 * Reference to bookmark model instances.
	 */
	private ArrayList<Bookmark> _bookmarks;
	
	/**
	 * Constructor with default fields assigned.
	 */
	public ViewEditBookmarkActivity()
	{
		// -1 until a rename is started from the context menu.
		_renameBookmarkId = -1;
		_bookmarkListView = null;
		_bookmarks = null;
	}
	
	/**
	 * Sets up the activity view.
	 * 
	 * @param savedInstanceState
	 * 		a Bundle object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Rows are added in the same order as _bookmarks, so a list position is also an index into
		// _bookmarks. Any sorting or filtering must keep the two in step.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vieweditbookmarksview);
		
		BookmarkManager bookmarkManager = BookmarkManager.getInstance();
		_bookmarks = bookmarkManager.getBookmarks();
		
		ArrayAdapter<String> bookmarkAdapter = new ArrayAdapter<String>(this, R.layout.bookmarklistview, R.id.favouriteListTextView);
		
		for(Bookmark bookmark : _bookmarks)
			bookmarkAdapter.add(bookmark.getName());
		
		_bookmarkListView = (ListView) findViewById(R.id.favouritesListView);
		_bookmarkListView.setAdapter(bookmarkAdapter);
		_bookmarkListView.setOnItemClickListener(this);
		
		registerForContextMenu(_bookmarkListView);
	}
	
	/**
	 * Behaviour for context menu creation.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{		
		MenuInflater bookmarksMenuInflater = new MenuInflater(this);
		bookmarksMenuInflater.inflate(R.menu.bookmarksmenu, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Defines the selected item of the context menu.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The list position indexes _bookmarks directly. This relies on the adapter rows matching
		// _bookmarks one to one.
		Bookmark bookmark = _bookmarks.get(menuInfo.position);
		
		switch(item.getItemId())
		{
		case R.id.renameBookmarkMenuItem:
			
			// start rename bookmark activity
			_renameBookmarkId = bookmark.getDbId();						
			// Only the current name goes to EditBookmarkActivity. The id stays in
			// _renameBookmarkId for onActivityResult to use.
			Bundle renameBookmarkBundle = new Bundle();
			renameBookmarkBundle.putString("name", bookmark.getName());
			Intent renameBookmarkIntent = new Intent(ViewEditBookmarkActivity.this, EditBookmarkActivity.class);
			renameBookmarkIntent.putExtra("renameBookmarkBundle", renameBookmarkBundle);
			startActivityForResult(renameBookmarkIntent, RENAME_REQUEST_CODE);
			
			break;
			
		case R.id.deleteBookmarkMenuItem:
			
			try
			{
				BookmarkManager bookmarkManager = BookmarkManager.getInstance();
				bookmarkManager.deleteBookmark(bookmark.getDbId());
				// The list is re-read after the delete so positions match the new adapter. The
				// rename and add results later reuse this adapter instance.
				_bookmarks = bookmarkManager.getBookmarks();
				
				ArrayAdapter<String> bookmarkAdapter = new ArrayAdapter<String>(this, R.layout.bookmarklistview, R.id.favouriteListTextView);
				
				for(Bookmark listedBookmark : _bookmarks)
					bookmarkAdapter.add(listedBookmark.getName());
				
				_bookmarkListView = (ListView) findViewById(R.id.favouritesListView);
				_bookmarkListView.setAdapter(bookmarkAdapter);
			}
			catch(Exception deleteException)
			{
				// show error
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage("Error: " + deleteException.getMessage());
				alert.show();
			}
			
			break;
		default:
		}
		
		return true;
	}
	
	/**
	 * Defines menu creation for the bookmarks view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater bookmarkMenuInflater = new MenuInflater(this);
		bookmarkMenuInflater.inflate(R.menu.bookmarkmenu, menu);
		
		return true;
		
	}
	
	/**
	 * Defines the selected item of the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.addToBookmarkMenuItem:
			
			MapManager mapManager = MapManager.getInstance();
			
			// start add to bookmark activity
			Intent addToFavouriteIntent = new Intent(ViewEditBookmarkActivity.this, AddBookmarkActivity.class);
				
			// A new bookmark takes the current map centre, converted at the current level. Index 0
			// is stored as longitude and index 1 as latitude.
			double[] longLat = PointUtilities.pixelToLonglat(mapManager.getCentreX(), mapManager.getCentreY(), mapManager.getLevel());
			Bundle addFavouriteBundle = new Bundle();
			addFavouriteBundle.putDouble("longitude", longLat[0]);
			addFavouriteBundle.putDouble("latitude", longLat[1]);
			addFavouriteBundle.putInt("level", mapManager.getLevel());
				
			addToFavouriteIntent.putExtra("addFavouriteBundle", addFavouriteBundle);
				
			startActivityForResult(addToFavouriteIntent, ADD_REQUEST_CODE);
			
			break;
		default:
		}
		
		return true;
	}
	 
	/**
	 * Handles the results of the rename and add bookmark requests.
	 * 
	 * @param requestCode
	 *    the request code given initially to this activity.
	 *    
	 * @param resultCode
	 *    the result code returned by another activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		// Any result other than RESULT_OK leaves the database and the list unchanged.
		case RENAME_REQUEST_CODE:
			
			if(resultCode == RESULT_OK)
			{
				// These keys must match what EditBookmarkActivity puts in its result intent.
				Bundle renameBundle = data.getBundleExtra("renameBundle");
				String newName = renameBundle.getString("newName");
				
				try
				{
					// rename bookmark in db
					BookmarkManager.getInstance().renameBookmark(_renameBookmarkId, newName);
					_bookmarks = BookmarkManager.getInstance().getBookmarks();
					
					// reget bookmark refs, and change listview
					@SuppressWarnings("unchecked")
					ArrayAdapter<String> bookmarkAdapter = (ArrayAdapter<String>) _bookmarkListView.getAdapter();
					// The adapter set in onCreate or after a delete is cleared and refilled in
					// place rather than replaced.
					bookmarkAdapter.clear();
					
					for(Bookmark bookmark : _bookmarks)
						bookmarkAdapter.add(bookmark.getName());
						
					// inform user
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle("Aus Map");
					alert.setMessage("Bookmark Renamed");
					alert.setCanceledOnTouchOutside(true);
			    	alert.show();	
				}
				catch(Exception databaseException)
				{
					// inform
					if(isFinishing() == false)
					{
						AlertDialog alert = new AlertDialog.Builder(this).create();
						alert.setTitle("Aus Map");
		        		alert.setMessage("Renaming bookmark failed.\nPlease try again later.");
		        		alert.setCanceledOnTouchOutside(true);
				        alert.show();
					}
				}
			}
			
			break;
			
		case ADD_REQUEST_CODE:
			
			// This activity does not insert the bookmark itself; it only reloads the list from the
			// database.
			if(resultCode == RESULT_OK)
			{				
				// add success, get result and show
				@SuppressWarnings("unchecked")
				ArrayAdapter<String> bookmarkAdapter = (ArrayAdapter<String>) _bookmarkListView.getAdapter();
				bookmarkAdapter.clear();
				
				_bookmarks = BookmarkManager.getInstance().getBookmarks();
					
				for(Bookmark bookmark : _bookmarks)
					bookmarkAdapter.add(bookmark.getName());
					
				if(isFinishing() == false)
				{
					// show message
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle("Aus Map");
					alert.setMessage("Bookmark Added");
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}
			
			break;
		default:
		}
	}
	
	/**
	 * Behaviour for list item selection/click.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int index, long rowId)
	{
		// get selected bookmark
		int pos = _bookmarkListView.getCheckedItemPosition();
		Bookmark selectedBookmark = _bookmarks.get(pos);
		
		double longitude = selectedBookmark.getLongitude();
		double latitude = selectedBookmark.getLatitude();
		
		// send data to parent				
		Bundle bundle = new Bundle();
		// The parent reads these keys. From this screen svId is always -1, and the name is wrapped
		// as ", name, ".
		bundle.putInt("svId", -1);
		bundle.putInt("level", selectedBookmark.getLevel());
		bundle.putString("address", ", " + selectedBookmark.getName() + ", ");
		bundle.putDouble("bubbleLongitude", longitude);
		bundle.putDouble("bubbleLatitude", latitude);
		
		Intent result = new Intent();
		result.putExtra("result", bundle);
		
		// The bundle is returned under "result" and this activity closes.
		setResult(RESULT_OK, result);
		finish();
	}
}
