/*
 * Keeps the most recently viewed addresses, newest first and at most 20, both in memory and in the
 * viewed_result table of SDMapSetting.db. initialise must store a Context before the first
 * getInstance, because the constructor reads the table with it. addViewedResult ignores an address
 * that is already listed. Otherwise it drops the oldest entry when the list is full and adds the
 * new one to both the list and the table.
 */
package com.dorvotix.ausmap.manager;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotix.ausmap.helper.DatabaseHelper;
import com.dorvotix.ausmap.model.Address;

import java.util.ArrayList;

public final class ViewedResultManager 
{
	private static ViewedResultManager _viewedResultManager = null;
	/**
	 * Set by initialise and used by every database open, so it must be set before getInstance.
	 */
	private static Context _context						    = null;
	
	private ArrayList<Address> _viewedResults				= null;
	private static final int MAX_VIEWED_RESULT              = 20;
	
	private ViewedResultManager()
	{
		_viewedResults		= new ArrayList<Address>();
		_retrieveViewedResult();
	}
	
	private void _retrieveViewedResult()
	{
		DatabaseHelper dbHelper = new DatabaseHelper( _context, "SDMapSetting.db" );
		SQLiteDatabase db		= dbHelper.getWritableDatabase(); 
		// Sorting by id DESC puts the newest row first, which matches the insert at index 0 in
		// addViewedResult.
		SQLiteCursor cursor		= (SQLiteCursor) db.query( "viewed_result", new String[] { "name", "place", "longitude", "latitude", "sv_id" }, null, null, null, null, "id DESC" );
		
		while( cursor.moveToNext() )
		{
			// The name column becomes the Address's address field.
			_viewedResults.add( new Address( cursor.getString( 0 ), cursor.getString( 1 ), cursor.getDouble( 2 ), cursor.getDouble( 3 ), cursor.getInt( 4 ) ) );
		}
		
		cursor.close();
		db.close();
	}
	
	public static void initialise( Context context )
	{
		_context	= context;
	}
	
	public static ViewedResultManager getInstance()
	{
		if( _viewedResultManager == null )
		{
			_viewedResultManager	= new ViewedResultManager();
		}
		
		return _viewedResultManager;
	}
	
	public ArrayList<Address> getViewedResults()
	{
		// Returns the live list, so changes a caller makes affect the manager's list but never the
		// table.
		return _viewedResults;
	}
	
	public void addViewedResult( Address viewedResult )
	{
		DatabaseHelper dbHelper = new DatabaseHelper( _context, "SDMapSetting.db" );
		SQLiteDatabase db		= dbHelper.getWritableDatabase(); 
		
		boolean exists = false;
		for( Address aAddress : _viewedResults )
		{
			String place    = aAddress.getPlace();
			String address = aAddress.getAddress();
			
			// Entries count as duplicates when place and address match; coordinates and svId are
			// not compared.
			if( place.equals( viewedResult.getPlace() ) && address.equals( viewedResult.getAddress() ) )
			{
				exists	= true;
				break;
			}
		}
		
		/**
		 * delete first old viewed result, when a new one takes its place in a full list
		 */
		if( !exists && _viewedResults.size() >= MAX_VIEWED_RESULT )
		{
			// With 20 entries, index 19 is the oldest, and the row with the smallest id is deleted
			// to match, so 20 remain after the insert.
			_viewedResults.remove( _viewedResults.size() - 1 );
			
			SQLiteCursor c = (SQLiteCursor) db.query( "viewed_result", new String[] { "id" }, null, null, null,null, "`id` ASC" );
            if ( c.moveToNext() )
            {
                int id = c.getInt( 0 ) ;
                    
                db.delete( "viewed_result", "id = ?", new String[] { String.valueOf( id ) } );
            }
            c.close();
		}
		
		if( !exists )
		{
			db.execSQL( "INSERT INTO `viewed_result` ( `name` , `place` , `longitude` , `latitude` , `sv_id` ) VALUES ( ? , ? , ? , ? , ? )", new Object[] { viewedResult.getAddress(), viewedResult.getPlace(), viewedResult.getLongitude(), viewedResult.getLatitude(), viewedResult.getSvId() } );
			
			_viewedResults.add( 0 ,  viewedResult );
		}
		
		db.close();
		
		System.gc();
	} 
}
