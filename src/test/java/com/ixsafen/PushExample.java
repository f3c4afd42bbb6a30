/*
 * Runs a full push session from the Unity side and asserts nothing; it only prints, so it reads as
 * a walkthrough. After each step it prints the log lines under the Unity and GCM tags that the
 * step added. It does not reset the plug-in singleton, so it expects a fresh process.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Example: does Unity's part and no more. It starts the launch activity, calls the plug-in as a
 * Unity script would, sends pushes as GCM would, and prints each message that reached Unity or
 * went upstream to GCM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample
{
	/**
	 * Index of the first log line not yet printed, so each step prints only the lines it caused.
	 */
	private int _printed;

	@Test
	public void run()
	{
		// background tasks run in line so that the output comes in order
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		// setup runs create, start and resume, so the activity is in the foreground for the first
		// pushes.
		ActivityController<GoogleCloudMessagingActivity> app = Robolectric.buildActivity( GoogleCloudMessagingActivity.class ).setup();
		Context context = app.get();
		GoogleCloudMessagingPlugin plugin = GoogleCloudMessagingPlugin.instance();

		step( "register", () -> plugin.register( "123456789012" ) );
		step( "register again", () -> plugin.register( "123456789012" ) );
		step( "sendTestMessage", () -> plugin.sendTestMessage( "hello" ) );
		step( "setPushNotificationAlternateKey(title, heading)", () -> plugin.setPushNotificationAlternateKey( "title", "heading" ) );
		step( "push in the foreground", () -> context.sendBroadcast( push() ) );

		app.pause().stop();
		step( "push in the background", () -> context.sendBroadcast( push() ) );
		NotificationManager nm = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		for( Notification n : shadowOf( nm ).getAllNotifications() )
			System.out.println( "  notification: " + n.extras.getCharSequence( Notification.EXTRA_TITLE ) + " / " + n.extras.getCharSequence( Notification.EXTRA_TEXT ) );

		step( "tap the notification", () -> {
			// The first posted notification's content intent is replayed as a new intent, as a tap
			// would deliver it.
			Intent tap = shadowOf( shadowOf( nm ).getAllNotifications().get( 0 ).contentIntent ).getSavedIntent();
			app.newIntent( tap ).start().resume();
			plugin.checkForNotifications();
		});
		step( "cancelAll", plugin::cancelAll );
		System.out.println( "  notifications left: " + shadowOf( nm ).getAllNotifications().size() );
		step( "unRegister", plugin::unRegister );
		step( "unRegister again", plugin::unRegister );
	}


	private static Intent push()
	{
		// The payload has no title key, only heading, so the title comes through the alternate key
		// set in an earlier step.
		return new Intent( "com.google.android.c2dm.intent.RECEIVE" )
				.putExtra( "heading", "Hello from GCM" )
				.putExtra( "subtitle", "a push message" );
	}


	private void step( String name, Runnable call )
	{
		System.out.println( name );
		call.run();
		// Idling after the call lets posted results reach Unity before the logs are read.
		shadowOf( Looper.getMainLooper() ).idle();
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for( ; _printed < logs.size(); _printed++ )
		{
			if( logs.get( _printed ).tag.equals( "Unity" ) || logs.get( _printed ).tag.equals( "GCM" ) )
				System.out.println( "  -> " + logs.get( _printed ).tag + " " + logs.get( _printed ).msg );
		}
	}
}
