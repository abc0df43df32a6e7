/*
 * Checked exception whose message is always "Bookmark Name Already Exists".
 */
package com.dorvotix.ausmap.manager.exception;

public final class BookmarkExistsException extends Exception
{
	private static final long serialVersionUID = 42L;

	@Override
	public String getMessage() 
	{
		return "Bookmark Name Already Exists";
	}
}
