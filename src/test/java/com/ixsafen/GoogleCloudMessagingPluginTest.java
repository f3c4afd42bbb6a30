/*
 * Robolectric tests of the plug-in's calls from Unity: register, unRegister, sendTestMessage,
 * cancelAll and checkForNotifications. Outcomes are read from three places: the private
 * preferences file GoogleCloudMessagingPlugin, the Unity messages collected by PushTestSupport,
 * and log lines under the GCM tag. offline clears the active network, after which the calls are
 * expected to report SERVICE_NOT_AVAILABLE.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingPluginTest extends PushTestSupport
{
	private SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( "GoogleCloudMessagingPlugin", Context.MODE_PRIVATE );
	}

	private String registered( Activity activity )
	{
		// Idle lets results posted to the main thread arrive before the stored id is read.
		GoogleCloudMessagingPlugin.instance().register( "1234" );
		idle();
		return prefs( activity ).getString( GoogleCloudMessagingPlugin.PROPERTY_REG_ID, null );
	}

	@Test
	public void registerReportsAndStoresTheIdThenReusesIt() throws Exception
	{
		Activity activity = launch( null ).get();
		String id = registered( activity );
		// Registration stores the sender id alongside the registration id.
		assertEquals( "1234", prefs( activity ).getString( GoogleCloudMessagingPlugin.PROPERTY_GCM_SENDER_ID, null ) );

		offline( activity ); // GCM would fail now, so the second answer is the stored id
		GoogleCloudMessagingPlugin.instance().register( "1234" );
		idle();
		// Both calls report the same id, the second one while offline.
		assertEquals( Arrays.asList( "registrationSucceeded: " + id, "registrationSucceeded: " + id ), unity() );
	}

	@Test
	public void registerFailsOffline() throws Exception
	{
		offline( launch( null ).get() );
		GoogleCloudMessagingPlugin.instance().register( "1234" );
		idle();
		assertEquals( Arrays.asList( "registrationFailed: SERVICE_NOT_AVAILABLE" ), unity() );
	}

	@Test
	public void unRegisterForgetsTheRegistration() throws Exception
	{
		Activity activity = launch( null ).get();
		registered( activity );
		GoogleCloudMessagingPlugin.instance().unRegister();
		idle();
		// Index 0 is the registrationSucceeded message from registered.
		assertEquals( "unregistrationSucceeded: ", unity().get( 1 ) );
		assertFalse( prefs( activity ).contains( GoogleCloudMessagingPlugin.PROPERTY_REG_ID ) );
		assertFalse( prefs( activity ).contains( GoogleCloudMessagingPlugin.PROPERTY_GCM_SENDER_ID ) );

		GoogleCloudMessagingPlugin.instance().unRegister();
		// There is no idle before this check: with no stored id, the failure is expected at once.
		assertEquals( "unregistrationFailed: Device was not registered so it cannot be unregistered.", unity().get( 2 ) );
	}

	@Test
	public void unRegisterFailsOfflineAndKeepsTheId() throws Exception
	{
		Activity activity = launch( null ).get();
		String id = registered( activity );
		offline( activity );
		GoogleCloudMessagingPlugin.instance().unRegister();
		idle();
		assertEquals( "unregistrationFailed: SERVICE_NOT_AVAILABLE", unity().get( 1 ) );
		// A failed unregister leaves the stored id in place.
		assertEquals( id, prefs( activity ).getString( GoogleCloudMessagingPlugin.PROPERTY_REG_ID, null ) );
	}

	@Test
	public void sendTestMessageGoesUpstreamOnlyOnceRegistered() throws Exception
	{
		Activity activity = launch( null ).get();
		GoogleCloudMessagingPlugin.instance().sendTestMessage( "hi" );
		idle();
		// Before registration, nothing is logged as sent upstream.
		assertTrue( ShadowLog.getLogsForTag( "GCM" ).isEmpty() );

		registered( activity );
		GoogleCloudMessagingPlugin.instance().sendTestMessage( "hi" );
		idle();
		String sent = ShadowLog.getLogsForTag( "GCM" ).get( 0 ).msg;
		// The message number starts at 1, and the address is the sender id followed by
		// @gcm.googleapis.com.
		assertTrue( sent, sent.startsWith( "upstream message 1 to 1234@gcm.googleapis.com: " ) );
		for( String field : new String[] { "title=Test Message Title", "subtitle=Test Message Subtitle", "tickerText=Ticker Text Test String", "message=hi" } )
			assertTrue( sent, sent.contains( field ) );
	}

	@Test
	public void cancelAllClearsPostedNotifications() throws Exception
	{
		Activity activity = launch( null ).get();
		// cancelAll also clears a notification posted straight through NotificationManager rather
		// than through the plug-in.
		notifications( activity ).notify( 7, new Notification() );
		GoogleCloudMessagingPlugin.instance().cancelAll();
		idle();
		assertTrue( shadowOf( notifications( activity ) ).getAllNotifications().isEmpty() );
	}

	@Test
	public void launchFromANotificationDeliversItsData() throws Exception
	{
		ActivityController<GoogleCloudMessagingActivity> app = launch( new Intent().putExtra( "notificationData", "{\"a\":\"1\"}" ) );
		// The plug-in is created here, after launch; the expectation below still has the launch
		// intent's data first, ahead of the later new intent's data.
		GoogleCloudMessagingPlugin.instance();
		app.pause().stop();
		app.newIntent( new Intent().putExtra( "notificationData", "{\"b\":\"2\"}" ) ).start().resume();
		GoogleCloudMessagingPlugin.instance().checkForNotifications();
		List<String> expected = Arrays.asList( "notificationReceived: {\"a\":\"1\"}", "notificationReceived: {\"b\":\"2\"}" );
		assertEquals( expected, unity() );
	}
}
