package com.dorvotix.ausmap.iface;

import com.dorvotix.ausmap.model.SearchResult;

/**
 * Interface for callbacks when retrieving search data.
 *
 */
public interface SearchListener
{
	/**
	 * Callback method that will be invoked when a location search succeeded.
	 * 
	 * @param searchResult
	 * 		a SearchResult object.
	 */
	public void searchLocationSucceeded(SearchResult searchResult);
	
	/**
	 * Callback method that will be invoked when searching for a map reference succeeded.
	 * 
	 * @param count
	 * 		the result count of the map reference search, 0 when it is not found.
	 * @param longitude
	 * 		the longitude from the map reference.
	 * @param latitude
	 * 		the latitude from the map reference.
	 */
	public void searchMapReferenceSucceeded(int count, double longitude, double latitude);
	
	/**
	 * Callback method that will be invoked when searching for a book succeeded.
	 * 
	 * @param tip
	 * 		a String naming the book reference of the location.
	 * @param state
	 * 		a String of the state of the book.
	 * @param book
	 * 		a String of the book.
	 * @param grid
	 * 		a String of the grid of the location in the book.
	 */
	public void searchForBookSucceeded(String tip, String state, String book, String grid);
	
	/**
	 * Callback method that will be invoked when a search failed.
	 * 
	 * @param errorMessage
	 * 		a String of error description.
	 */
	public void searchError(String errorMessage);
}
