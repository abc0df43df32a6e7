package com.dorvotix.ausmap.model;

import java.util.ArrayList;

/**
 * Model/entities for Street View data including angle, floor, direction, status etc. 
 *
 */
public final class SVData 
{
	/**
	 * No setters exist, so every field is fixed after construction. Only the contents of the
	 * directions list can still change.
	 */
	private int 				angle				= -1;
	private int 				floor				= -1;
	private int 				entranceAngle		= -1;
	private int 				bufferDeg			= -1;
	private int 				status				= -1;
	private int					addrId				= -1;
	private int 				specialAngle		= -1;
	private int					behaviour			= -1;
	private boolean 			isMall				= false;
	private boolean 			isReset				= false;
	private String				photoId				= null;
	private String 				location			= null;
	private ArrayList<SVDirection> directions		= null;

	/**
	 * Constructor until all fields are set.
	 * 
	 * @param angle             - The angle
	 * @param floor             - The floor
	 * @param entranceAngle     - The entrance angle
	 * @param bufferDeg         - The buffer degree
	 * @param status            - The status
	 * @param addrId            - The address id
	 * @param specialAngle      - the special angle
	 * @param behaviour         - The behaviour
	 * @param isMall            - If it is mall
	 * @param isReset           - If it is reset
	 * @param photoId           - The ID of photo
	 * @param location          - The location
	 * @param directions        - The directions
	 */
	public SVData(final int angle,
			       final int floor,
			       final int entranceAngle,
			       final int bufferDeg,
			       final int status,
			       final int addrId,
			       final int specialAngle,
			       final int behaviour,
			       final boolean isMall,
			       final boolean isReset,
			       final String photoId,
			       final String location,
			       final ArrayList<SVDirection> directions)
	{
		// Values are stored unchecked and overwrite every -1, false and null default. The eight
		// leading int parameters can be transposed without a compile error, and the two booleans
		// likewise.
		this.angle 				= angle;
		this.floor 				= floor;
		this.entranceAngle 		= entranceAngle;
		this.bufferDeg 			= bufferDeg;
		this.status 			= status;
		this.addrId				= addrId;
		this.specialAngle 		= specialAngle;
		this.behaviour 			= behaviour;
		this.isMall 			= isMall;
		this.isReset 			= isReset;
		this.photoId 			= photoId;
		this.location 			= location;
		// The list is kept by reference, and getDirections returns that same list, so changes by
		// the caller or a reader are shared.
		this.directions 		= directions;
	}

	/**
	 * Get address id
	 * @return int 
	 */
	public int getAddrId()
	{
		return addrId;
	}

	/**
	 * Get the angle.
	 * @return int 
	 */
	public int getAngle()
	{
		return angle;
	}

	/**
	 * Get the behaviour 
	 * @return int
	 */
	public int getBehaviour()
	{
		return behaviour;
	}

	/**
	 * Get the buffer degree
	 * @return int - Buffer degree 
	 */
	public int getBufferDeg()
	{
		return bufferDeg;
	}

	/**
	 * Get the entrance angle 
	 * @return int - The entrance angle
	 */
	public int getEntranceAngle()
	{
		return entranceAngle;
	}

	/**
	 * Get the floor 
	 * @return int - The floor
	 */
	public int getFloor()
	{
		return floor;
	}

	/**
	 * Check if it is mall. 
	 * @return boolean - If it is a mall
	 */
	public boolean isIsMall()
	{
		return isMall;
	}

	/**
	 * Check if the location is reset.
	 * @return boolean - If it is reset
	 */
	public boolean isIsReset()
	{
		return isReset;
	}

	/**
	 * Get the location
	 * @return String  - The location
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Get the photo id
	 * @return String - The photo id
	 */
	public String getPhotoId()
	{
		return photoId;
	}

	/**
	 * Get the special angle 
	 * @return int - The special angle
	 */
	public int getSpecialAngle()
	{
		return specialAngle;
	}

	/**
	 * Get the status 
	 * @return int - The status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Get the directions 
	 * @return ArrayList - The directions
	 */
	public ArrayList<SVDirection> getDirections()
	{
		return directions;
	}
}
