package com.dorvotix.ausmap.manager;

import com.dorvotix.ausmap.model.MapData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Map data manager class.
 * <p>
 * The main purpose of this class is to centralise building and management of map data.
 * 
 */
public final class MapDataManager
{
	/**
	 * Singleton instance of this class.
	 */
	private static MapDataManager _mapDataManager = null;
	
	/**
	 * An ArrayList of MapData object, one per map level.
	 */
	private ArrayList<MapData> _mapData;
	
	/**
	 * Private constructor for Map Data Manager class.
	 */
	private MapDataManager()
	{
		_mapData = null;
		// The table is built once, when getInstance first creates the singleton.
		_initialiseData();
	}
	
	/**
	 * Builds map data object with default initialised values.
	 */
	private void _initialiseData()
	{
		_mapData = new ArrayList<MapData>();
		// Sixteen entries, with the first argument running 1 to 16. Most other values roughly
		// double from row to row, e.g. 525, 1050, 2115. The 200 pair becomes 300 and then 400 in
		// the last two rows.
		_mapData.add(new MapData(1, 525, 343, 200, 200, 3, 2));
		_mapData.add(new MapData(2, 1050, 686, 200, 200, 6, 4));
		_mapData.add(new MapData(3, 2115, 1382, 200, 200, 11, 7));
		_mapData.add(new MapData(4, 4230, 2765, 200, 200, 22, 14));
		_mapData.add(new MapData(5, 8460, 5529, 200, 200, 43, 28));
		_mapData.add(new MapData(6, 16925, 11062, 200, 200, 85, 56));
		_mapData.add(new MapData(7, 33850, 22124, 200, 200, 170, 111));
		_mapData.add(new MapData(8, 67700, 44248, 200, 200, 339, 222));
		_mapData.add(new MapData(9, 135405, 88499, 200, 200, 678, 443));
		_mapData.add(new MapData(10, 270810, 176997, 200, 200, 1355, 885));
		_mapData.add(new MapData(11, 541620, 353994, 200, 200, 2709, 1770));
		_mapData.add(new MapData(12, 1083239, 707988, 200, 200, 5417, 3540));
		_mapData.add(new MapData(13, 2166478, 1415976, 200, 200, 10833, 7080));
		_mapData.add(new MapData(14, 4334014, 2832643, 200, 200, 21671, 14164));
		_mapData.add(new MapData(15, 8668028, 5665286, 300, 300, 28894, 18885));
		_mapData.add(new MapData(16, 15720475, 10274654, 400, 400, 39302, 25687));
	}
	
	/**
	 * Gets a MapData instance based on the supplied map level.
	 * 
	 * @param mapLevel
	 *    the level to be searched.
	 * 
	 * @return MapData
	 *    the found MapData instance if found, otherwise null.
	 */
	public MapData getMapDataByLevel(int mapLevel)
	{
		// This is a linear scan that returns the first entry whose level matches. It returns null
		// when no stored entry has that level.
		MapData mapData = null;
		Iterator<MapData> mapDataEnumeration = _mapData.iterator();
		
		while(mapDataEnumeration.hasNext())
		{
			mapData = mapDataEnumeration.next();
			if(mapData.getLevel() == mapLevel)
			{
				return mapData;
			}
		}
		
		return null;
	}
	
	/**
	 * Single instance of this class.
	 */
	public static MapDataManager getInstance()
	{
		if(_mapDataManager == null)
		{
			_mapDataManager = new MapDataManager();
		}
		
		return _mapDataManager;
	}
}
