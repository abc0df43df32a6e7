package com.dorvotix.ausmap.activity;

//------------------------------------------------------------------------------
/*
 * Debug switch.
 * 
 */
//------------------------------------------------------------------------------
public final class BuildConfig {

	public final static boolean DEBUG = true;

}
