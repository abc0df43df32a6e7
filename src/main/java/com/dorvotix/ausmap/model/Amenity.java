package com.dorvotix.ausmap.model;

/**
 * Read-only after construction, because there are no setters. Every field comes straight from the
 * constructor without checks, so the -1 and null defaults never remain.
 */
public final class Amenity
{
	private int _id 			  = -1;
	private double _longitude	  = -1;
	private double _latitude	  = -1;
	private double _distance	  = -1;
	private String _name		  = null;
	private String _address		  = null;
	private String _state		  = null;
	private String _phone		  = null;
	private String _fax			  = null;
	private String _email		  = null;
	private String _website       = null;
	private String _additionalInfo= null;
	private String _category	  = null;

	/**
	 * Longitude, latitude and distance are adjacent doubles. A transposed argument compiles
	 * silently, so callers must keep this order. The nine strings likewise follow name, address,
	 * state, phone, fax, email, website, additional info, category.
	 */
	public Amenity( int id, double longitude, double latitude, double distance, String name, String address, String state, String phone, String fax, String email, String website, String additionalInfo, String category )
	{
		_id			  = id;
		_longitude	  = longitude;
		_latitude	  = latitude;
		_distance	  = distance;
		_name		  = name;
		_address	  = address;
		_state		  = state;
		_phone		  = phone;
		_fax		  = fax;
		_email		  = email;
		_website      = website;
		_additionalInfo = additionalInfo;
		_category	  = category;
	}
	
	/**
	 * Get the amenity id
	 * @return int - A amenity id
	 */
	public int getId()
	{
		return _id;
	}
	
	/**
	 * Get the amenity's longitude
	 * @return double- A longitude 
	 */
	public double getLongitude()
	{
		return _longitude;
	}
	
	/**
	 * Get the amenity's latitude
	 * @return double -  A latitude
	 */
	public double getLatitude()
	{
		return _latitude;
	}
	
	/**
	 * Get the amenity's distance
	 * @return double -  A distance
	 */
	public double getDistance()
	{
		return _distance;
	}
	
	/**
	 * Get the amenity's name
	 * @return String - A name
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Get the amenity's address
	 * @return String - A address
	 */
	public String getAddress()
	{
		return _address;
	}
	
	/**
	 * Get the amenity's state
	 * @return  String - A state
	 */
	public String getState()
	{
		return _state;
	}
	
	/**
	 * Get the amenity's phone number
	 * @return String - A phone number
	 */
	public String getPhone()
	{
		return _phone;
	}
	
	/**
	 * Get the amenity's fax number
	 * @return String - A fax number
	 */
	public String getFax()
	{
		return _fax;
	}
	
	/**
	 * Get the amenity's email
	 * @return String - A email
	 */
	public String getEmail()
	{
		return _email;
	}

	/**
	 * Get the amenity's website address
	 * @return String - A website address
	 */
	public String getWebsite()
	{
		return _website;
	}
	
	/**
	 * Get the amenity's additional information
	 * @return String - A additional information
	 */
	public String getAdditionalInfo()
	{
		return _additionalInfo;
	}
	
	/**
	 * Get the amenity's category
	 * @return  String - A category
	 */
	public String getCategory()
	{
		return _category;
	}
	
}
