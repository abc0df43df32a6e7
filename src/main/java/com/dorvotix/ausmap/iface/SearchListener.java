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
	 * @param level
	 * 		the level from the map reference.
	 * @param longitude
	 * 		the longitude from the map reference.
	 * @param latitude
	 * 		the latitude from the map reference.
	 */
	public void searchMapReferenceSucceeded(int level, double longitude, double latitude);
	
	/**
	 * Callback method that will be invoked when searching for a book succeeded.
	 * 
	 * @param isbn
	 * 		a String of ISBN of the book.
	 * @param title
	 * 		a String of the title of the book.
	 * @param publisher
	 * 		a String of publication list of the book.
	 * @param author
	 * 		a String of author(s) of the book.
	 */
	public void searchForBookSucceeded(String isbn, String title, String publisher, String author);
	
	/**
	 * Callback method that will be invoked when a search failed.
	 * 
	 * @param errorMessage
	 * 		a String of error description.
	 */
	public void searchError(String errorMessage);
}
