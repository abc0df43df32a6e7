package com.dorvotix.ausmap.iface;

import org.json.JSONObject;

/**
 * Interface for callbacks when retrieving routing data.
 * 
 */
public interface RoutingListener
{
	/**
	 * Callback method that will be invoked when routing data are retrieved.
	 * 
	 * @param route
	 * 		a JSONObject holding the route.
	 */
	public void routingSucceeded(JSONObject route);
	
	/**
	 * Callback method that will be invoked on routing failure.
	 * 
	 * @param errorMessage
	 * 		a String of error description.
	 */
	public void routingFailed(String errorMessage);
}
