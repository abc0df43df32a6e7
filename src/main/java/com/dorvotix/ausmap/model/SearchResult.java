package com.dorvotix.ausmap.model;

import java.util.ArrayList;

/**
 * This class is a model of search result which includes the total of result, coordinates of 4 edges and address list.
 */
public final class SearchResult 
{
	/**
	 * The total is stored independently and is not derived from the address list. Appending
	 * addresses leaves getTotal unchanged.
	 */
	private int _total							= -1;
	private double _top							= -1;
	private double _left						= -1;
	private double _bottom						= -1;
	private double _right						= -1;
	private String _flag						= null;
	private String _comment						= null;
	private ArrayList<Address> _addresses		= null;
	
	/**
	 * The base constructor
	 * @param total
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 * @param flag
	 * @param comment
	 * @param addresses
	 */
	public SearchResult( 	int total, double top, double left, double bottom, double right,
				  			String flag, String comment, ArrayList<Address> addresses )
	{
		// Values go straight to the setters with no validation, so null flag, comment or address
		// list are all accepted.
		setTotal( total );
		// The bounds are given in the order top, left, bottom, right, and all four are doubles, so
		// a transposed argument compiles.
		setTop( top );
		setLeft( left );
		setBottom( bottom );
		setRight( right );
		setFlag( flag );
		setComment( comment );
		setAddresses( addresses );
	}
	
	/**
	 * Set the total
	 * @param total
	 */
	public void setTotal( int total )
	{
		_total	= total;
	}
	
	/**
	 * Get the total
	 * @return int
	 */
	public int getTotal()
	{
		return _total;
	}
	
	/**
	 * Set the flag
	 * @param flag
	 */
	public void setFlag( String flag )
	{
		_flag	= flag;
	}
	
	/**
	 * Get the flag
	 * @return string
	 */
	public String getFlag()
	{
		return _flag;
	}

	/**
	 * Set the comment
	 * @param comment
	 */
	public void setComment( String comment )
	{
		_comment	= comment;
	}
	
	/**
	 * Get the comment
	 * @return String
	 */
	public String getComment()
	{
		return _comment;
	}

	/**
	 * Set the addresses. 
	 * It just copy the pointer, not copy all objects.
	 * @param addresses
	 */
	public void setAddresses( ArrayList<Address> addresses )
	{
		// Later appends change the caller's list too, because the reference is shared.
		_addresses	= addresses;
	}

	/**
	 * Append the addresses to the original list.
	 * @param addresses
	 */
	public void appendAddresses( ArrayList<Address> addresses )
	{
		// This adds to the shared list in place. It throws NullPointerException if no list was
		// set, and it accepts duplicate entries.
		_addresses.addAll( addresses );
	}
	
	/**
	 * Get the addresses.
	 * It just return pointer, not return all new objects.
	 * @return ArrayList.
	 */
	public ArrayList<Address> getAddresses()
	{
		return _addresses; 
	}
	
	/**
	 * Set the top latitude
	 * @param lat
	 */
	public void setTop( double lat )
	{
		_top	= lat;
	}
	
	/**
	 * Get the top latitude
	 * @return double
	 */
	public double getTop()
	{
		return _top;
	}
	
	/**
	 * Set the left longitude
	 * @param lon
	 */
	public void setLeft( double lon )
	{
		_left	= lon;
	}
	
	/**
	 * Get the left longitude
	 * @return double
	 */
	public double getLeft()
	{
		return _left;
	}
	
	/**
	 * Set the bottom latitude
	 * @param lat
	 */
	public void setBottom( double lat )
	{
		_bottom	= lat;
	}
	
	/**
	 * Get the bottom latitude
	 * @return double
	 */
	public double getBottom()
	{
		return _bottom;
	}

	/**
	 * Set the right longitude
	 * @param lon
	 */
	public void setRight( double lon )
	{
		_right	= lon;
	}
	
	/**
	 * Get the right longitude
	 * @return double
	 */
	public double getRight()
	{
		return _right;
	}
	
}
