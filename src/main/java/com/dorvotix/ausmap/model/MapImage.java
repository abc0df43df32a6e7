package com.dorvotix.ausmap.model;

import android.graphics.Bitmap;

/**
 * Level is at least 1, row and column are at least 0, and the image is never null. These rules
 * hold once the constructor returns.
 */
public final class MapImage 
{
	private int _level		= -1;
	private int _row		= -1;
	private int _col		= -1;
	private Bitmap _image	= null;
	
	public MapImage( int level, int row, int column, Bitmap image )
	{
		// The constructor validates through the setters in this order, so the first bad argument
		// throws IllegalArgumentException.
		setLevel( level );
		setRow( row );
		setColumn( column );
		setImage( image );
	}

	/**
	 * Set the level. The level must be bigger than 0.
	 * @param level - Level
	 * @throws IllegalArgumentException - If level is not bigger than 0.
	 */
	public void setLevel( int level ) throws IllegalArgumentException 
	{
		// Accepts 1 and above. On rejection the current level is kept.
		if( level < 1 )
		{
			throw new IllegalArgumentException( "Level must be bigger than 1" );
		}
		else 
		{
			_level = level;
		}
	}

	/**
	 * Get the level
	 * @return level - Level
	 */
	public int getLevel() 
	{
		return _level;
	}

	/**
	 * Set the row. The row must be bigger or equal to 0.
	 * @param row - Row
	 * @throws IllegalArgumentException: If the row is not bigger or equal to 0.
	 */
	public void setRow( int row ) throws IllegalArgumentException 
	{
		// Row 0 is valid, so rows are zero-based.
		if( row < 0 )
		{
			throw new IllegalArgumentException( "Row must be bigger or equal to 0" );
		}
		else 
		{
			_row = row;
		}
	}

	/**
	 * Get the row
	 * @return row - Row
	 */
	public int getRow() 
	{
		return _row;
	}

	/**
	 * Set the column. The column must be bigger or equal to 0.
	 * @param col - Column
	 * @throws IllegalArgumentException: If the column is not bigger or equal to 0.
	 */
	public void setColumn( int col ) throws IllegalArgumentException 
	{
		// Column 0 is valid. A rejected value keeps the previous column.
		if( col < 0 )
		{
			throw new IllegalArgumentException( "Column must be bigger or equal to 0" );
		}
		else 
		{
			_col = col;
		}
	}

	/**
	 * Get the column
	 * @return int - column
	 */
	public int getColumn() 
	{
		return _col;
	}

	/**
	 * Set the image which cannot be null.
	 * @param image
	 * @throws IllegalArgumentException: If image is null
	 */
	public void setImage( Bitmap image ) throws IllegalArgumentException 
	{
		// Null is refused so that getImage never returns null.
		if( image == null )
		{
			throw new IllegalArgumentException( "Image cannot be null" );
		}
		else 
		{
			_image = image;
		}
	}

	/**
	 * Get the image
	 * @return Bitmap - Image 
	 */
	public Bitmap getImage() 
	{
		return _image;
	}
}
