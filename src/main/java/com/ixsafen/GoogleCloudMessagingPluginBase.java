/*
 * Gives subclasses four things: the current Unity activity, a check that it exists and is not
 * finishing, a one-call way to message the manager GameObject named by MANAGER_NAME, and a
 * UI-thread runner that logs exceptions from the posted work instead of passing them on.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Joins the plug-in to Unity: its activity, its UI thread and the manager GameObject that receives
 * every event.
 */
public class GoogleCloudMessagingPluginBase
{
	private static final String TAG = GoogleCloudMessagingPluginBase.class.getSimpleName();
	private static final String MANAGER_NAME = "GoogleCloudMessagingManager";


	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	protected boolean isActivityAlive()
	{
		return getActivity() != null && !getActivity().isFinishing();
	}


	protected void UnitySendMessage( String method, String message )
	{
		UnityPlayer.UnitySendMessage( MANAGER_NAME, method, message );
	}


	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// An exception thrown here would reach the UI thread's looper and end the app, so
				// any Exception is logged under TAG and dropped.
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		});
	}
}
