package com.dorvotix.ausmap.iface;

import com.dorvotix.ausmap.model.Amenity;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Interface for callbacks when retrieving amenities data.
 *
 */
public interface AmenityListener
{
	/**
	 * Callback method that will be invoked when amenities list are retrieved.
	 * 
	 * @param amenities
	 * 		an ArrayList of Amenity object.
	 */
	public void amenityRetrieved(ArrayList<Amenity> amenities);
	
	/**
	 * Callback method that will be invoked on amenities retrieval failure.
	 * 
	 * @param errorMessage
	 * 		a String of error description.
	 */
	public void amenityRetrievalFailed(String errorMessage);
	
	/**
	 * Callback method that will be invoked on amenity category retrieval successful.
	 * 
	 * @param categories
	 * 		a TreeMap of amenity categories.
	 */
	public void amenityCategoryRetrieved(TreeMap<Integer, String> categories);
	
	/**
	 * Callback method that will be invoked on amenity category retrieval failure.
	 * 
	 * @param errorMessage
	 * 		a String of error description.
	 */
	public void amenityCategoryRetrievalError(String errorMessage);
}
