package com.dorvotix.ausmap.manager;

/**
 * Layer manager class.
 * <p>
 * The main purpose of this class is to centralise the visibility status of map layers.
 *
 */
public final class LayerManager
{
	/**
	 * Singleton instance of this class.
	 */
	private static LayerManager _layerManager = null;
	
	/**
	 * Boolean that indicates the status of POI layer's visibility.
	 */
	private boolean _layerPoiActive;
	
	/**
	 * Boolean that indicates the status of bookmark layer's visibility.
	 */
	private boolean _layerBookmarkActive;
	
	/**
	 * Default constructor for Layer Manager class.
	 */
	private LayerManager()
	{
		// Both layers start hidden.
		_layerPoiActive = false;
		_layerBookmarkActive = false;
	}
	
	/**
	 * Gets layer manager object representing the singleton instance.
	 */
	public static LayerManager getInstance()
	{
		if(_layerManager == null)
		{
			_layerManager = new LayerManager();
		}
		
		return _layerManager;
	}
	
	/**
	 * Checks that POI layer is active.
	 * 
	 * @return boolean 
	 * 	 true if the POI layer is active (visible), otherwise false.
	 */
	public boolean isPoiLayerActive()
	{
		return _layerPoiActive;
	}
	
	/**
	 * Changes POI layer visibility status.
	 * 
	 * @param layerPoiActive
	 * 	 boolean that represents the visibility status of POI layer.
	 */
	public void setPoiLayerActive(boolean layerPoiActive)
	{
		_layerPoiActive = layerPoiActive;
		// Any call clears the bookmark layer, even with false, so at most one layer is ever
		// active.
		_layerBookmarkActive = false;
	}
	
	/**
	 * Checks that bookmark layer is active.
	 * 
	 * @return boolean 
	 * 	 true if the bookmark layer is active (visible), otherwise false.
	 */
	public boolean isBookmarkLayerActive()
	{
		return _layerBookmarkActive;
	}
	
	/**
	 * Changes bookmark layer visibility status.
	 * 
	 * @param layerBookmarkActive
	 * 	 boolean that represents the visibility status of bookmark layer.
	 */
	public void setBookmarkLayerActive(boolean layerBookmarkActive)
	{
		_layerBookmarkActive = layerBookmarkActive;
		// This mirrors setPoiLayerActive: any call clears the POI layer.
		_layerPoiActive = false;
	}
}
