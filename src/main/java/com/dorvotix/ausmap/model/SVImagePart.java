package com.dorvotix.ausmap.model;

import android.graphics.Bitmap;

/**
 * Every field is mutable and unchecked. Unlike MapImage, the image may be null and column or row
 * may be negative.
 */
public final class SVImagePart 
{
	private Bitmap _image	= null;
	private int _column		= -1;
	private int _row		= -1;
	private int _topX		= -1;
	private int _topY		= -1;
	private int _bottomX	= -1;
	private int _bottomY	= -1;
	private boolean _isThumbnail = false;
	
	/**
	 * Constructor with all fields.
	 * @param image
	 * @param column
	 * @param row
	 * @param topX
	 * @param topY
	 * @param bottomX
	 * @param bottomY
	 * @param isThumbnail
	 */
	public SVImagePart( Bitmap image, int column, int row,
						int topX, int topY, int bottomX, int bottomY, boolean isThumbnail )
	{
		// The column comes before the row here, unlike MapImage, which takes the row first. Both
		// are ints, so swapping them compiles.
		_image			= image; 
		_column			= column;
		_row			= row;
		// The corner values are stored as given. Nothing requires the top corner to lie above or
		// left of the bottom corner.
		_topX			= topX;
		_topY			= topY;
		_bottomX		= bottomX;
		_bottomY		= bottomY;
		_isThumbnail	= isThumbnail;
	}

	/**
	 * Get bottom X
	 * @return int
	 */
	public int getBottomX()
	{
		return _bottomX;
	}

	/**
	 * Set bottom X
	 * @param bottomX
	 */
	public void setBottomX( int bottomX )
	{
		_bottomX = bottomX;
	}

	/**
	 * Get bottom y
	 * @return int
	 */
	public int getBottomY() 
	{
		return _bottomY;
	}

	/**
	 * Set bottom Y
	 * @param bottomY
	 */
	public void setBottomY(int bottomY) 
	{
		_bottomY = bottomY;
	}

	/**
	 * Get column
	 * @return int
	 */
	public int getColumn() 
	{
		return _column;
	}

	/**
	 * Set column
	 * @param column
	 */
	public void setColumn( int column ) 
	{
		_column = column;
	}

	/**
	 * Get the image
	 * @return image
	 */
	public Bitmap getImage() 
	{
		return _image;
	}

	/**
	 * Set the image
	 * @param image
	 */
	public void setImage( Bitmap image ) 
	{
		_image = image;
	}
	
	/**
	 * Get row
	 * @return int
	 */
	public int getRow() 
	{
		return _row;
	}

	/**
	 * Set row
	 * @param row
	 */
	public void setRow(int row) 
	{
		_row = row;
	}

	/**
	 * Get top X
	 * @return int
	 */
	public int getTopX()
	{
		return _topX;
	}

	/**
	 * Set top X
	 * @param topX
	 */
	public void setTopX(int topX) 
	{
		_topX = topX;
	}

	/**
	 * Get top Y
	 * @return int
	 */
	public int getTopY()
	{
		return _topY;
	}

	/**
	 * Set top Y
	 * @param topY
	 */
	public void setTopY(int topY) 
	{
		_topY = topY;
	}	
	
	/**
	 * Set the image is thumbnail or not
	 * @param isThumbnail
	 */
	public void setThumbnail( boolean isThumbnail )
	{
		_isThumbnail	= isThumbnail;
	}
	
	/**
	 * Check the bitmap is thumbnail or not
	 * @return boolean
	 */
	public boolean isThumbnail()
	{
		return _isThumbnail;
	}
}
