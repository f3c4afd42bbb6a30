/*
 * Unlike Unity, which delivers UnitySendMessage to a GameObject, this only logs it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which is not rebuilt here: it only holds the current activity and
 * logs each message handed to a GameObject, under the tag "Unity", so that a run can read it.
 */
public class UnityPlayer
{
	public static Activity currentActivity;


	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( "Unity", gameObject + "." + method + ": " + message );
	}
}
