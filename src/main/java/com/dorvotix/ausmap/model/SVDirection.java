package com.dorvotix.ausmap.model;

/**
 * is the Model/entities for Direction which is related street view 
 *
 */
public final class SVDirection 
{
	/**
	 * No setters exist, so a direction is fixed once built. angle and baseAngle are doubles, while
	 * entranceAngle and verticalAngle are ints.
	 */
	private int 	id				= -1;
	private int 	status			= -1;
	private int 	behaviour		= -1;
	private int 	entranceAngle	= -1;
	private int 	verticalAngle	= -1;
	private double 	angle			= -1;
	private double 	baseAngle		= -1;
	private String 	photoId			= null;
	private String 	location		= null;
	
	/**
	 * Constructor until all fields are set
	 * @param id               - The ID
	 * @param status           - The status
	 * @param behaviour        - The behaviour
	 * @param entranceAngle    - The entrance angle
	 * @param verticalAngle    - The vertical angle
	 * @param angle            - The angle
	 * @param baseAngle        - The base angle
	 * @param photoId          - The photo id
	 * @param location         - The location as string
	 */
	public SVDirection(final int id,
				        final int status,
				        final int behaviour,
				        final int entranceAngle,
				        final int verticalAngle,
				        final double angle,
				        final double baseAngle,
				        final String photoId,
				        final String location)
	{
		// Arguments come in this order: five ints (id, status, behaviour, entrance angle, vertical
		// angle), then two doubles, then photo id and location. They are stored unchecked, and
		// swapping two of the same type compiles silently.
		this.id 			= id;
		this.status 		= status;
		this.behaviour 		= behaviour;
		this.entranceAngle 	= entranceAngle;
		this.verticalAngle 	= verticalAngle;
		this.angle 			= angle;
		this.baseAngle 		= baseAngle;
		this.photoId 		= photoId;
		this.location 		= location;
	}

	/**
	 * Get the angle 
	 * @return double - The angle
	 */
	public double getAngle()
	{
		return angle;
	}

	/**
	 * Get the base angle 
	 * @return double - The base angle
	 */
	public double getBaseAngle()
	{
		return baseAngle;
	}

	/**
	 * Get the behaviour 
	 * @return int - The behaviour
	 */
	public int getBehaviour()
	{
		return behaviour;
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
	 * Get the id 
	 * @return int - The id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Get the location
	 * @return String - The location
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
	 * Get the status 
	 * @return int - The status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Get the vertical angle
	 * @return int - The vertical angle
	 */
	public int getVerticalAngle()
	{
		return verticalAngle;
	}
}
