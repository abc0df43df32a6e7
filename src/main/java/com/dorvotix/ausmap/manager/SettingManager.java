/*
 * Keeps the last map level, longitude and latitude in the SQLite table setting and mirrors them in
 * fields, plus a GPS flag held only in memory. initialise must store a Context before the first
 * getInstance, because the constructor reads the three rows through DatabaseHelper using that
 * Context. Getters return the cached fields; each setter opens the database, updates the row for
 * its key, closes it, then updates the field.
 */
package com.dorvotix.ausmap.manager;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvotix.ausmap.helper.DatabaseHelper;

public final class SettingManager 
{
	public static final String LAST_LEVEL_KEY = "LAST_LEVEL";
	public static final String LAST_LONGITUDE_KEY = "LAST_LONGITUDE";
	public static final String LAST_LATITUDE_KEY = "LAST_LATITUDE";
	
	private static SettingManager _settingManager = null;
	/**
	 * Set by initialise and read by the constructor and every setter to open the database.
	 */
	private static Context _context = null;
	
	/**
	 * Not stored in the database, so it starts false in each new process.
	 */
	private boolean _useGps = false;
	/**
	 * Each stays -1 when its row is missing or duplicated, or when the initial read throws.
	 */
	private int _lastLevel = -1;
	private double _lastLongitude = -1;
	private double _lastLatitude = -1;
	
	private SettingManager()
	{
		// Catching SQLException still yields an instance, with the -1 defaults for any value not
		// yet read.
		try {
			this._initialiseValues();
		} catch (SQLException e) {
			System.err.println("SQLite Error: " + e.getMessage());
		}
	}

	private void _initialiseValues()
	{
		DatabaseHelper dbHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase sqLiteDb = dbHelper.getWritableDatabase();
		
		SQLiteCursor cursor = (SQLiteCursor)sqLiteDb.query("setting", new String[] {"value"}, "key = '" + LAST_LEVEL_KEY + "'", null, null, null, null);
		// Only exactly one matching row is read; moveToNext moves the cursor from before the first
		// row onto it.
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			this._lastLevel = cursor.getInt(0);
		}
		cursor.close();
		
		cursor = (SQLiteCursor)sqLiteDb.query("setting", new String[] {"value"}, "key = '" + LAST_LONGITUDE_KEY + "'", null, null, null, null);
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			this._lastLongitude = cursor.getDouble(0);
		}
		cursor.close();

		cursor = (SQLiteCursor)sqLiteDb.query("setting", new String[] {"value"}, "key = '" + LAST_LATITUDE_KEY + "'", null, null, null, null);
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			this._lastLatitude = cursor.getDouble(0);
		}
		cursor.close();	
		sqLiteDb.close();
		
		System.gc();
	}
	
	public static void initialise(Context context)
	{
		_context = context;
	}
	
	public static SettingManager getInstance() 
	{
		if (null == _settingManager) {
			_settingManager = new SettingManager();
		}
		return _settingManager;
	}

	public void setUseGps(boolean useGps)
	{
		this._useGps = useGps;
	}
	
	public boolean isUseGps()
	{
		return this._useGps;
	}
	
	public double getLastLatitude()
	{
		return this._lastLatitude;
	};
	
	public void setLastLatitude(double lastLatitude)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase sqLiteDb = dbHelper.getWritableDatabase();
		
		// UPDATE changes only an existing row, so with no row for the key the table is unchanged
		// while the field below still takes the new value; -33.8 is stored as the text '-33.8' and
		// read back with getDouble.
		sqLiteDb.execSQL("UPDATE `setting` SET `value` = '" + lastLatitude + "' WHERE `key` = '" + LAST_LATITUDE_KEY + "'");
		sqLiteDb.close();
		this._lastLatitude = lastLatitude;
		
		System.gc();
	}

	public double getLastLongitude()
	{
		return this._lastLongitude;
	};
	
	public void setLastLongitude(double lastLongitude)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase sqLiteDb = dbHelper.getWritableDatabase();
		
		sqLiteDb.execSQL("UPDATE `setting` SET `value` = '" + lastLongitude + "' WHERE `key` = '" + LAST_LONGITUDE_KEY + "'");
		sqLiteDb.close();
		this._lastLongitude = lastLongitude;
		
		System.gc();
	}
	
	public int getLastLevel()
	{
		return this._lastLevel;
	}
	
	public void setLastLevel(int lastLevel)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(_context, "SDMapSetting.db");
		SQLiteDatabase sqLiteDb = dbHelper.getWritableDatabase();
		
		sqLiteDb.execSQL("UPDATE `setting` SET `value` = '" + lastLevel + "' WHERE `key` = '" + LAST_LEVEL_KEY + "'");
		sqLiteDb.close();
		this._lastLevel = lastLevel;
		
		System.gc();
	}
}
