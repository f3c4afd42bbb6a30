/*
 * Keeps two string maps, keyed by payload key, in a private SharedPreferences file named after the
 * class. Alternate keys use the prefix alternateKey. and default values use defaultValue., so one
 * key can have both without a clash. Each setter commits synchronously, so a value written just
 * before the process ends is already on disk.
 */
package com.ixsafen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per payload key, an alternate key and a default value, kept so that GCMBroadcastReceiver finds
 * them when a push arrives later, even in a new process.
 */
public class PushPrefs
{
	private static final String ALTERNATE_KEY_PREFIX = "alternateKey.";
	private static final String DEFAULT_VALUE_PREFIX = "defaultValue.";
	private SharedPreferences _prefs;


	public PushPrefs( Context context )
	{
		_prefs = context.getSharedPreferences( PushPrefs.class.getSimpleName(), Context.MODE_PRIVATE );
	}


	public void setNotificationAlternateKey( String key, String alternateKey )
	{
		// Storing null removes the entry, as SharedPreferences.Editor does, so the matching
		// contains call then reports false.
		_prefs.edit().putString( ALTERNATE_KEY_PREFIX + key, alternateKey ).commit();
	}


	public String getNotificationAlternateKey( String key )
	{
		return _prefs.getString( ALTERNATE_KEY_PREFIX + key, null );
	}


	public boolean containsNotificationAlternateKey( String key )
	{
		return _prefs.contains( ALTERNATE_KEY_PREFIX + key );
	}


	public void setDefaultValueForNotificationKey( String key, String value )
	{
		_prefs.edit().putString( DEFAULT_VALUE_PREFIX + key, value ).commit();
	}


	public String getDefaultValueForNotificationKey( String key )
	{
		return _prefs.getString( DEFAULT_VALUE_PREFIX + key, null );
	}


	public boolean containsNotificationDefaultValueForKey( String key )
	{
		return _prefs.contains( DEFAULT_VALUE_PREFIX + key );
	}
}
