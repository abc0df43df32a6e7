package com.dorvotix.ausmap.model;

/**
 * This class is a model of AUSMap map which include level, part width, part height, width, height, column count, row count
 */
public final class MapData 
{
	/**
	 * Level of map
	 */
	private int _level			= -1;
	
	/**
	 * Width of map 
	 */
	private int _width			= -1;
	
	/**
	 * Height of map 
	 */
	private int _height			= -1;
	
	/**
	 * Column count of map
	 */
	private int _columnCount	= -1;
	
	/**
	 * Row count of map
	 */
	private int _rowCount		= -1;
	
	/**
	 * Width for a part of map
	 */
	private int _partWidth		= -1;
	
	/**
	 * Height for a part of map
	 */
	private int _partHeight		= -1;
	
	/**
	 * Constructor until all fields are set
	 * @param  level 	 - The level of map
	 * @param  mapWidth  - The map width
	 * @param  mapHeight - The map height
	 * @param  partWidth - The width for a part of map
	 * @param  partHeight- The height for a part of map
	 * @param  columnCount-The count of column
	 * @param  rowCount  - The count of row
	 */
	public MapData( final int level, final int mapWidth, 
					final int mapHeight, final int partWidth,
					final int partHeight, final int columnCount,
					final int rowCount ) throws IllegalArgumentException
	{
		// Each setter validates its value. The first value below 1, checked in this order, throws
		// IllegalArgumentException, so a constructed MapData always has every field at least 1.
		// All seven arguments are ints, so a swapped pair still compiles.
		setLevel( level );
		setWidth( mapWidth );
		setHeight( mapHeight );
		setPartWidth( partWidth );
		setPartHeight( partHeight );
		setColumnCount( columnCount );
		setRowCount( rowCount );
	}
	
	/**
	 * Set the level of this map which must be greater than 0
	 * @param  level
	 * @throws IllegalArgumentException
	 */
	public void setLevel( final int level ) throws IllegalArgumentException
	{
		// The check runs before the assignment, so a rejected value leaves the previous level in
		// place.
		if( level < 1 )
		{
			throw new IllegalArgumentException( "Level must be bigger than 0" );
		}
		
		_level	= level;
	}
	
	/**
	 * Get the level of this map
	 * @return int - The level
	 */
	public int getLevel()
	{ 
		return _level;
	}
	
	/**
	 * Set the part width which must be greater than 0
	 * @param partWidth
	 * @throws IllegalArgumentException
	 */
	public void setPartWidth( final int partWidth ) throws IllegalArgumentException
	{
		// The setters check each value alone. No relation between width, part width and column
		// count is enforced, for example width 512 with part width 256 and column count 3 is
		// accepted.
		if( partWidth < 1 )
		{
			throw new IllegalArgumentException( "Part width must be bigger than 0" );
		}
		
		_partWidth	= partWidth;
	}
	
	/**
	 * Get the part width
	 * @return int - The part width
	 */
	public int getPartWidth()
	{
		return _partWidth;
	}
	
	/**
	 * Set the part height which must be greater than 0
	 * @param partHeight
	 * @throws IllegalArgumentException
	 */
	public void setPartHeight( final int partHeight ) throws IllegalArgumentException
	{
		// Rejected values leave the stored part height unchanged.
		if( partHeight < 1 )
		{
			throw new IllegalArgumentException( "Part height must be bigger than 0" );
		}
		
		_partHeight	= partHeight;
	}
	
	/**
	 * Get the part height
	 * @return int - The part height
	 */
	public int getPartHeight()
	{
		return _partHeight;
	}
	
	/**
	 * Set the width which must be greater than 0
	 * @param  width
	 * @throws IllegalArgumentException
	 */
	public void setWidth( final int width ) throws IllegalArgumentException
	{
		// 1 is the smallest width accepted. Zero and negative values throw.
		if( width < 1 )
		{
			throw new IllegalArgumentException( "Width must be bigger than 0" );
		}

		_width	= width;
	}
	
	/**
	 * Get the width
	 * @return int - The width
	 */
	public int getWidth()
	{
		return _width;
	}
	
	/**
	 * Set the height which must be greater than 0
	 * @param height
	 * @throws IllegalArgumentException
	 */
	public void setHeight( final int height ) throws IllegalArgumentException
	{
		if( height < 1 )
		{
			throw new IllegalArgumentException( "Height must be bigger than 0" );
		}
		
		_height	= height;
	}
	
	/**
	 * Get the height
	 * @return int - The height
	 */
	public int getHeight()
	{
		return _height;
	}
	
	/**
	 * Set the column count which must be greater than 0
	 * @param columnCount
	 * @throws IllegalArgumentException
	 */
	public void setColumnCount( final int columnCount ) throws IllegalArgumentException
	{
		// Column and row counts must be at least 1, while MapImage indices start at 0.
		if( columnCount < 1 )
		{
			throw new IllegalArgumentException( "Column count must be bigger than 0" );
		}
		
		_columnCount	= columnCount;
	}
	
	/**
	 * Get the column count
	 * @return int - The count of column
	 */
	public int getColumnCount()
	{
		return _columnCount;
	}
	
	/**
	 * Set the row count which must be greater than 0
	 * @param rowCount
	 * @throws IllegalArgumentException
	 */
	public void setRowCount( final int rowCount ) throws IllegalArgumentException
	{
		if( rowCount < 1 )
		{
			throw new IllegalArgumentException( "Row count must be bigger than 0" );
		}
		
		_rowCount	= rowCount;
	}
	
	/**
	 * Get the row count
	 * @return int - The row count
	 */
	public int getRowCount()
	{
		return _rowCount;
	}
}
