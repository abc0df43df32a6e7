/*
 * Holds one bookmark's row id, name, longitude, latitude and map level. The constructor sets all
 * five values and the getters only read them back.
 */
package com.dorvotix.ausmap.model;

/**
 * A bookmarked location as stored in the "bookmarks" table. Read-only after construction.
 */
public final class Bookmark
{
	/**
	 * The -1 and null defaults are never seen, because the only constructor assigns every field.
	 */
	private int _dbId			= -1;
	private String _name		= null;
	private double _longitude	= -1;
	private double _latitude	= -1;
	private int _level			= -1;
	
	public Bookmark( int dbId, String name, double longitude, double latitude, int level )
	{
		_dbId		= dbId;
		_name		= name;
		_longitude	= longitude;
		_latitude	= latitude;
		_level		= level;
	}
	
	public int getDbId()
	{
		return _dbId;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public double getLongitude()
	{
		return _longitude;
	}
	
	public double getLatitude()
	{
		return _latitude;
	}
	
	public int getLevel()
	{
		return _level;
	}
}
