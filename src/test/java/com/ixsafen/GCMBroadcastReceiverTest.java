/*
 * Robolectric tests of how a GCM RECEIVE intent is handled, depending on whether the launch
 * activity is in the foreground. In the foreground the payload goes to Unity as a JSON message and
 * nothing is posted. After pause and stop it becomes a notification, and each field comes from the
 * payload, then the stored alternate key, then a fallback. Tapping that notification opens the
 * launch activity with the payload as notificationData. Each test relaunches through
 * PushTestSupport, so no state carries over between tests.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest extends PushTestSupport
{
	private ActivityController<GoogleCloudMessagingActivity> app;
	private Context context;

	@Before
	public void startApp() throws Exception
	{
		// A null intent launches the activity as a plain start, with no notificationData.
		app = launch( null );
		context = app.get();
	}

	private static Intent push( String... keysAndValues )
	{
		// Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		Intent intent = new Intent( "com.google.android.c2dm.intent.RECEIVE" );
		for( int i = 0; i < keysAndValues.length; i += 2 )
			intent.putExtra( keysAndValues[i], keysAndValues[i + 1] );
		return intent;
	}

	/** Sends each intent as GCM would and returns what is posted. */
	private List<Notification> receive( Intent... intents )
	{
		for( Intent intent : intents )
			context.sendBroadcast( intent );
		// Receivers and any posted work run only when the main looper is idled, so the
		// notifications are read after that.
		idle();
		return shadowOf( notifications( context ) ).getAllNotifications();
	}

	private static String title( Notification notification )
	{
		// String.valueOf turns a missing title into the text "null" instead of throwing.
		return String.valueOf( notification.extras.getCharSequence( Notification.EXTRA_TITLE ) );
	}

	@Test
	public void pushInTheForegroundGoesToUnityOnly()
	{
		assertTrue( receive( push( "title", "Hi" ) ).isEmpty() );
		assertEquals( Arrays.asList( "notificationReceived: {\"title\":\"Hi\"}" ), unity() );
	}

	@Test
	public void pushInTheBackgroundPostsTheNotificationItDescribes()
	{
		app.pause().stop();
		// color is a signed decimal int: -16776961 is 0xFF0000FF, opaque blue, as asserted below.
		Intent push = push( "notificationId", "5", "title", "T", "subtitle", "S", "tickerText", "Tick", "color", "-16776961",
				"groupKey", "g", "isGroupSummary", "1", "smallIcon", "app_icon", "largeIcon", "app_icon", "sound-uri", "content://sounds/1" );
		receive( push );
		Notification n = shadowOf( notifications( context ) ).getNotification( 5 );
		assertEquals( "T", title( n ) );
		assertEquals( "S", n.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		assertEquals( "Tick", n.tickerText.toString() );
		assertEquals( 0xFF0000FF, n.color );
		assertEquals( "g", n.getGroup() );
		assertTrue( ( n.flags & Notification.FLAG_GROUP_SUMMARY ) != 0 );
		assertEquals( context.getResources().getIdentifier( "app_icon", "drawable", context.getPackageName() ), n.getSmallIcon().getResId() );
		assertNotNull( n.getLargeIcon() );
		// This payload has no vibrate key, so vibration stays on; in the fallback test, vibrate 0
		// drops DEFAULT_VIBRATE.
		assertEquals( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults );
		assertEquals( Uri.parse( "content://sounds/1" ), n.sound );
		assertTrue( unity().isEmpty() );

		// tapping it opens the launch activity, which hands the payload to Unity
		Intent tap = shadowOf( n.contentIntent ).getSavedIntent();
		assertEquals( GoogleCloudMessagingActivity.class.getName(), tap.getComponent().getClassName() );
		// Calling newIntent while stopped, then start and resume, mirrors the system bringing the
		// activity back; checkForNotifications then reports the payload.
		app.newIntent( tap ).start().resume();
		GoogleCloudMessagingPlugin.instance().checkForNotifications();
		assertEquals( Arrays.asList( "notificationReceived: " + tap.getStringExtra( "notificationData" ) ), unity() );
		assertTrue( tap.getStringExtra( "notificationData" ).contains( "\"tickerText\":\"Tick\"" ) );
	}

	@Test
	public void aBarePushTakesTheFallbacks()
	{
		app.pause().stop();
		receive( push( "vibrate", "0" ) );
		// Without notificationId, the notification is posted under id 101.
		Notification n = shadowOf( notifications( context ) ).getNotification( 101 );
		assertEquals( "Default title (title parameter not sent with notification)", title( n ) );
		assertEquals( context.getApplicationInfo().icon, n.getSmallIcon().getResId() );
		assertEquals( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, n.defaults );
		assertEquals( Settings.System.DEFAULT_NOTIFICATION_URI, n.sound );

		// a second push under the same id replaces the first, and tapping it gives its own data
		receive( push( "title", "Second" ) );
		n = shadowOf( notifications( context ) ).getNotification( 101 );
		assertEquals( "Second", title( n ) );
		assertTrue( shadowOf( n.contentIntent ).getSavedIntent().getStringExtra( "notificationData" ).contains( "Second" ) );
	}

	@Test
	public void missingKeysComeFromTheAlternateKeyThenTheDefault()
	{
		GoogleCloudMessagingPlugin plugin = GoogleCloudMessagingPlugin.instance();
		plugin.setPushNotificationAlternateKey( "title", "heading" );
		plugin.setPushNotificationDefaultValueForKey( "title", "Preset" );
		app.pause().stop();
		// The three pushes cover the lookup order: only the alternate key; neither key, which
		// gives the stored default; and both keys, where the payload's own title wins.
		receive( push( "notificationId", "1", "heading", "H" ),
				push( "notificationId", "2" ),
				push( "notificationId", "3", "heading", "H", "title", "T" ) );
		assertEquals( "H", title( shadowOf( notifications( context ) ).getNotification( 1 ) ) );
		assertEquals( "Preset", title( shadowOf( notifications( context ) ).getNotification( 2 ) ) );
		assertEquals( "T", title( shadowOf( notifications( context ) ).getNotification( 3 ) ) );
	}

	@Test
	public void errorsAndOtherIntentsPostAndSendNothing()
	{
		// Both error message types and a REGISTRATION intent are each sent once in the foreground
		// and once in the background.
		Intent[] ignored = { push( "message_type", "send_error" ), push( "message_type", "deleted_messages" ),
				new Intent( "com.google.android.c2dm.intent.REGISTRATION" ).putExtra( "registration_id", "r" ) };
		assertTrue( receive( ignored ).isEmpty() );
		app.pause().stop();
		assertTrue( receive( ignored ).isEmpty() );
		// A non-numeric notificationId posts nothing and sends nothing to Unity.
		assertTrue( receive( push( "notificationId", "five" ) ).isEmpty() );
		assertTrue( unity().isEmpty() );
	}
}
