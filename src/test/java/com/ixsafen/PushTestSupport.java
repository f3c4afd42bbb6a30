/*
 * Gives each push test a relaunch that resets process-wide state, main-looper draining, a way to
 * cut the network, the notification manager, and the Unity messages read back from the log.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the push tests share: a fresh plug-in, the launch activity, and what reached Unity. */
abstract class PushTestSupport
{
	ActivityController<GoogleCloudMessagingActivity> launch( Intent intent ) throws Exception
	{
		// the plug-in and Unity's activity live as long as the process: each test starts anew
		java.lang.reflect.Field instance = GoogleCloudMessagingPlugin.class.getDeclaredField( "_instance" );
		// _instance is private, so reflection clears it; the next instance() call then builds a
		// new plug-in.
		instance.setAccessible( true );
		instance.set( null, null );
		UnityPlayer.currentActivity = null;
		// AsyncTask work then runs on the calling thread, so only main-looper callbacks wait for
		// idle.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		return Robolectric.buildActivity( GoogleCloudMessagingActivity.class, intent ).setup();
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	static void offline( Context context )
	{
		// A null active network makes connectivity checks report no connection.
		shadowOf( (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
	}

	static NotificationManager notifications( Context context )
	{
		return (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	/** "method: message" for each message that reached Unity's manager object. */
	static List<String> unity()
	{
		List<String> messages = new ArrayList<>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			messages.add( item.msg.replace( "GoogleCloudMessagingManager.", "" ) );
		return messages;
	}
}
