/*
 * Mutable holder for an address string, a place name, longitude, latitude and an integer svId, and
 * the constructor sets each field through its setter. ViewedResultManager stores these five fields
 * in the viewed_result table and treats two instances as one entry when their place and address
 * are equal.
 */
package com.dorvotix.ausmap.model;

public final class Address 
{
	private String _address		= null;
	private String _place		= null;
	private double _longitude	= -1;
	private double _latitude	= -1;
	private int _svId			= -1;
	
	public Address( String address, String place, double longitude, double latitude, int svId )
	{
		setAddress( address );
		setPlace( place );
		setLongitude( longitude );
		setLatitude( latitude );
		setSvId( svId );
	}

	public void setAddress( String address )
	{
		_address	= address;
	}
	
	public String getAddress()
	{
		return _address;
	}

	public void setPlace( String place )
	{
		_place	= place;
	}
	
	public String getPlace()
	{
		return _place;
	}
	
	public void setLongitude( double longitude )
	{
		_longitude	= longitude;
	}
	
	public double getLongitude()
	{
		return _longitude;
	}
	
	public void setLatitude( double latitude )
	{
		_latitude	= latitude;
	}
	
	public double getLatitude()
	{
		return _latitude;
	}

	public void setSvId( int svId )
	{
		_svId	= svId;
	}
	
	public int getSvId()
	{
		return _svId;
	}
	
	
}
