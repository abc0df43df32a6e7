/*
 * Downloads street view images and thumbnails over HTTP and decodes each one into a Bitmap. The
 * image address is built from the server path, a folder for the current level, and the date,
 * counter, row and column given by the caller. increaseLevel and decreaseLevel keep the level
 * between 1 and SV_LEVEL_DEPTH. The level picks the folder here, and it also indexes the size and
 * count arrays.
 */
package com.dorvotix.ausmap.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A class that provides constants and manages the street view part of the application. */
public final class SVManager {
	
	public static final int SV_LEVEL_DEPTH = 2;
	/**
	 * Each array holds one entry per level at index level minus one, so level 2 uses 900 by 292
	 * parts in a 4 by 4 grid.
	 */
	public static final int[] SV_IMAGE_PART_WIDTH = { 600, 900 };
	public static final int[] SV_IMAGE_PART_HEIGHT = { 585, 292 };
	public static final int[] SV_PART_COLUMN_COUNT = { 3, 4 };
	// The number of rows at each level. only 1 for level 1.
	public static final int[] SV_PART_ROW_COUNT = { 1, 4 };
	private static SVManager _svManager = null;
	/** The url path where we get the StreetView images from. */
	private String _imageUrlPath = "http://203.0.113.10:8015/streetview/";
	/** The thumbnail path for each level. */
	private String[] _thumbnailPath = { "mobile_level1_thumbnails/", "mobile_level2_thumbnails/" };
	/** The path to get the image for each level. */
	private String[] _mobilePath = { "mobile_level1/", "mobile_level2/" };
	/** The current level that we are at. */
	private int _level = 1;
	
	private SVManager() {
	}

	public static SVManager getInstance() {
		if (_svManager == null) {
			_svManager = new SVManager();
		}
		return _svManager;
	}

	/**
	 * Returns null when the address, the connection or the decoding fails, since decodeStream also
	 * gives null for data it cannot read.
	 */
	public Bitmap downloadSVImage(String date, String counter, int row, int column) {
		Bitmap image = null;   
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			// Level 1 maps to index 0, so level 2 with row 3 and column 1 ends in mobile_level2/,
			// then the date and counter, then 3/1.jpg.
			URL url = new URL(_imageUrlPath + _mobilePath[_level - 1] + date + "/" + counter + "/" + row + "/" + column + ".jpg");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			is = con.getInputStream();
			image = BitmapFactory.decodeStream(is);
		} catch (Exception ex) {
			System.err.println("Error: " + ex.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					System.err.println("Error: " + ex.getMessage());
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		System.gc();
		return image;
	}

	public Bitmap downloadSVThumbnail(String date, String counter, int row, int column) {
		Bitmap image = null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			// Builds the address the same way as downloadSVImage, but reads from the thumbnail
			// folder of the level.
			URL url = new URL(_imageUrlPath + _thumbnailPath[_level - 1] + date + "/" + counter + "/" + row + "/" + column + ".jpg");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			is = con.getInputStream();
			image = BitmapFactory.decodeStream(is);
		} catch (Exception ex) {
			System.err.println("Error: " + ex.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					System.err.println("Error: " + ex.getMessage());
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		System.gc();
		return image;
	}

	public void increaseLevel(){
		// The cap keeps _level minus one a valid index into the two-entry path arrays.
		if (_level < SV_LEVEL_DEPTH) {
			_level++;
		}
	}

	public void decreaseLevel(){
		if (_level > 1) {
			_level--;
		}
	}

	public int getLevel(){
		return _level;
	}
}
