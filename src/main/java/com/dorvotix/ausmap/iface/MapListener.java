/*
 * Declares the callbacks that an implementer receives for map level changes, for each downloaded
 * MapImage and for the end of a batch, in both direct and buffered forms.
 */
package com.dorvotix.ausmap.iface;

import com.dorvotix.ausmap.model.MapImage;

/**
 * Interface for callbacks when downloading map images.
 *
 */
public interface MapListener
{
	/**
	 * Both the previous and the new level are passed, so an implementer can compare them without
	 * keeping the old level itself.
	 */
	public void mapLevelChanged(int previousLevel, int newLevel);
	
	public void mapImageDownloaded(MapImage mapImage);
	
	public void downloadMapImagesDone();
	
	public void mapImageDownloadedFromBuffer(MapImage mapImage);
	
	public void downloadMapImageFromBufferFinished();
}
