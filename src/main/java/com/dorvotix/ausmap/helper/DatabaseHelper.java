package com.dorvotix.ausmap.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for database connections.
 * <p>
 * This class abstracts the low-level access to SQLite database and creates
 * the application's tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Initialises a new connection to the database.
	 * 
	 * @param context
	 * 		a Context object.
	 * @param name
	 * 		the name of the database.
	 */
	public DatabaseHelper(Context context, String name)
	{
		// Database version 1. Raising it runs onUpgrade, which drops every table, including saved
		// bookmarks and settings.
		super(context, name, null, 1);
	}

	/**
	 * Creates all the tables for the application.
	 * 
	 * @param db
	 * 		a SQLiteDatabase object used for database operations.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// initialise default
		int defaultLevel = 3;
		// Seeded below as LAST_LEVEL, LAST_LONGITUDE and LAST_LATITUDE.
		double defaultLongitude = 145.1315144062905;
		double defaultLatitude = -34.37007644363991;
		
		// create setting table
		db.execSQL("CREATE TABLE `setting` ( `key` VARCHAR ( 30  ) NOT NULL PRIMARY KEY , `value` VARCHAR ( 100 ) NOT NULL )");
		// Settings are stored as quoted text, so readers must parse them back. For example, level
		// 3 is stored as '3'.
		db.execSQL("INSERT INTO `setting` VALUES ( 'LAST_LEVEL' , " + "'" + defaultLevel + "'" + " )");
		db.execSQL("INSERT INTO `setting` VALUES ( 'LAST_LONGITUDE' , " + "'" + defaultLongitude + "'" + " )");
		db.execSQL("INSERT INTO `setting` VALUES ( 'LAST_LATITUDE' , " + "'" + defaultLatitude + "'" + " )");
		
		// create viewed result table
		db.execSQL("CREATE TABLE `viewed_result` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR ( 255 ) NOT NULL , `place` VARCHAR ( 255 ) NOT NULL , `longitude` DOUBLE NOT NULL , `latitude` DOUBLE NOT NULL , `sv_id` INT NOT NULL )");
		
		// create bookmarks table
		db.execSQL("CREATE TABLE `bookmarks` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR ( 20 ) NOT NULL DEFAULT '' , `longitude` DOUBLE NOT NULL , `latitude` DOUBLE NOT NULL , `level` INT NOT NULL )");
	}
	
	/**
	 * Re-creates all the tables for the application.
	 * This is executed when the application detects a change of database version number.
	 * 
	 * @param db
	 * 		a SQLiteDatabase object used for database operations.
	 * @param oldVersion
	 * 		an integer referring to the older version of the database.
	 * @param newVersion
	 * 		an integer referring to the newer version of the database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// drop tables and re-create
		db.execSQL("DROP TABLE IF EXISTS `setting`");
		db.execSQL("DROP TABLE IF EXISTS `viewed_result`");
		db.execSQL("DROP TABLE IF EXISTS `bookmarks`");
		// onCreate runs again, so the defaults are reseeded and all earlier user data is gone.
		onCreate(db);
	}
}
