package com.dorvotix.ausmap.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotix.ausmap.helper.DatabaseHelper;
import com.dorvotix.ausmap.manager.exception.BookmarkExistsException;
import com.dorvotix.ausmap.model.Bookmark;

import java.util.ArrayList;

/**
 * Database manager for bookmark functions such as add, delete, rename, get, etc.
 *
 */
public final class BookmarkManager
{
	/**
	 * Singleton instance.
	 */
	private static BookmarkManager _bookmarkManager = null;
	
	/**
	 * Application context.
	 */
	private static Context _context = null;
	
	/**
	 * Default constructor.
	 */
	private BookmarkManager()
	{
	}
	
	/**
	 * Initialises the manager by setting the context used for database access.
	 * 
	 * @param context
	 *    a Context object.
	 */
	public static void initialise(Context context)
	{
		// Must be called before any database method; each of them opens a DatabaseHelper with this
		// context.
		_context = context;
	}
	
	/**
	 * Gets a single instance of BookmarkManager.
	 * 
	 * @return BookmarkManager
	 *    a BookmarkManager object.
	 */
	public static BookmarkManager getInstance()
	{
		// Created on first call. The instance holds no state of its own, because the context lives
		// in a static field.
		if(_bookmarkManager == null)
		{
			_bookmarkManager = new BookmarkManager();
		}
		
		return _bookmarkManager;
	}
	
	/**
	 * Gets all bookmarked locations from database.
	 */
	public ArrayList<Bookmark> getBookmarks()
	{
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// Every method opens its own helper on the same file name and closes the database before
		// returning.
		DatabaseHelper databaseHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		try
		{
			// get all bookmarked locations ordered by name
			SQLiteCursor cursor = (SQLiteCursor) db.query("bookmarks", new String[]{"id", "name", "longitude", "latitude", "level"}, 
					null, null, null, null, "name ASC");
			
			// Rows arrive sorted by name ascending. Columns are read by projection index: id 0,
			// name 1, longitude 2, latitude 3, level 4.
			while(cursor.moveToNext() == true)
			{
				// construct bookmarked location objects
				int id = cursor.getInt(0);
				int level = cursor.getInt(4);
				double longitude = cursor.getDouble(2);
				double latitude = cursor.getDouble(3);
				String name = cursor.getString(1);
				
				Bookmark bookmark = new Bookmark(id, name, longitude, latitude, level);
				bookmarks.add(bookmark);
			}
			
			cursor.close();			
		}
		catch(Exception databaseException)
		{
			// This method never throws. On failure it prints the error and returns whatever rows
			// were read, possibly none.
			System.err.println("Error: " + databaseException.getMessage());
		}
		
		db.close();
		return bookmarks;
	}
	
	/**
	 * Adds a bookmarked location into the database.
	 * 
	 * @param name
	 *    the name of the bookmark.
	 *    
	 * @param longitude
	 *    the longitude of the bookmark.
	 *    
	 * @param latitude
	 *    the latitude of the bookmark.
	 * 
	 * @param level
	 *    the level of the bookmark.
	 *     
	 * @throws BookmarkExistsException
	 *    a BookmarkExistsException if the bookmark with same name exists.
	 *    
	 * @throws Exception
	 *    other exceptions during the insert process.
	 */
	public void addBookmark(String name, double longitude, double latitude, int level) throws BookmarkExistsException, Exception
	{
		DatabaseHelper databaseHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		try
		{
			// check for duplicates
			SQLiteCursor cursor = (SQLiteCursor) db.query("bookmarks", new String[]{"id"}, 
					"name = ?", new String[]{name}, null, null, null);
			
			// Duplicates are detected by exact name match only.
			if(cursor.getCount() > 0)
			{
				// duplicate
				cursor.close();
				throw new BookmarkExistsException();
			}
			else
			{
				// clean up
				cursor.close();
					
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("longitude", longitude);
				values.put("latitude", latitude);
				values.put("level", level);
				
				db.insert("bookmarks", null, values);
			}
		}
		catch(BookmarkExistsException duplicateException)
		{
			// Rethrown on its own so callers can tell a duplicate name from other database errors.
			// The finally block closes the database either way.
			throw duplicateException;
		}
		catch(Exception databaseException)
		{
			throw databaseException;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Deletes an existing bookmark from the database.
	 * 
	 * @param bookmarkId
	 *    the id of the bookmark that will be deleted.
	 *    
	 * @throws Exception
	 */
	public void deleteBookmark(int bookmarkId) throws Exception
	{
		DatabaseHelper databaseHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		try
		{
			// The id is passed as text for the placeholder. An id with no row deletes nothing and
			// raises no error.
			db.delete("bookmarks", "id = ?", new String[]{"" + bookmarkId});
		}
		catch(Exception databaseException)
		{
			throw databaseException;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Renames an existing bookmark in the database.
	 * 
	 * @param bookmarkId
	 *    the id of the bookmark that will be renamed.
	 *
	 * @param newName
	 *    the new name of the bookmark.
	 *    
	 * @throws Exception
	 */
	public void renameBookmark(int bookmarkId, String newName) throws Exception
	{
		DatabaseHelper databaseHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		try
		{
			ContentValues values = new ContentValues();
			values.put("name", newName);
			
			// Unlike addBookmark, no duplicate-name check runs here.
			db.update("bookmarks", values, "id = ?", new String[]{"" + bookmarkId});
		}
		catch(Exception databaseException)
		{
			throw databaseException;
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Gets a bookmarked location from the database.
	 * 
	 * @param bookmarkId
	 *    the id of the bookmark that will be returned.
	 * 
	 * @return Bookmark
	 *    a Bookmark object.
	 * 
	 * @throws Exception
	 *    if any exceptions happened.
	 */
	public Bookmark findBookmark(int bookmarkId) throws Exception
	{
		Bookmark bookmark = null;
		DatabaseHelper databaseHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		try
		{
			// The projection is one comma-joined string. SQLite expands it to five columns, so
			// indices 1 to 4 still hold.
			SQLiteCursor cursor = (SQLiteCursor) db.query("bookmarks", new String[]{"id, name, longitude, latitude, level"}, "id = ?",
					new String[]{"" + bookmarkId}, null, null, null);
			
			if(cursor.moveToNext() == true)
			{				
				String name = cursor.getString(1);
				double longitude = cursor.getDouble(2);
				double latitude = cursor.getDouble(3);
				int level = cursor.getInt(4);
				
				bookmark = new Bookmark(bookmarkId, name, longitude, latitude, level);
			}
			
			cursor.close();
		}
		catch(Exception databaseException)
		{
			throw databaseException;
		}
		finally
		{
			db.close();
		}
		
		// Null when no row has that id.
		return bookmark;
	}
}
