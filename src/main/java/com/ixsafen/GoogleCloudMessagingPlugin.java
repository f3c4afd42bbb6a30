/*
 * Bridges a Unity app and Google Cloud Messaging through a lazily created singleton. Static
 * lifecycle hooks record whether the app is in the foreground, and receivedNotification uses that
 * flag to decide whether a push goes straight to Unity or is left to GCMBroadcastReceiver to post.
 * Registration, unregistration and test sends run as AsyncTasks started on the UI thread and
 * report back through UnitySendMessage. The registration ID and sender ID are kept in one private
 * SharedPreferences file shared by these tasks. Alternate keys and default values go to PushPrefs,
 * where the receiver reads them when building a notification.
 */
package com.ixsafen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase
{
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";
	public static final String EXTRA_MESSAGE = "message";
	private String _gcmSenderId;
	private String _registrationId;
	private GoogleCloudMessaging _gcmInstance;
	private SharedPreferences _prefs;
	/**
	 * Static so the lifecycle hooks can set it without an instance; it stays false until onStart
	 * or onResume is called.
	 */
	private static boolean _isAppInForeground;
	private static GoogleCloudMessagingPlugin _instance;
	/**
	 * incrementAndGet starts from 0, so test messages get ids 1, 2, 3 and so on.
	 */
	private AtomicInteger msgId = new AtomicInteger();

	/**
	 * Set by onNewIntent and read by checkForNotifications in preference to the activity's own
	 * launch intent.
	 */
	private Intent _lastIntent;


	/**
	 * The first call also delivers any notificationData carried by the launch intent, so a push
	 * that started the app still reaches Unity.
	 */
	public static GoogleCloudMessagingPlugin instance() 
	{
		if( _instance == null )
		{
			_instance = new GoogleCloudMessagingPlugin();

			// we have to create the instance and then check for a push launch if the app was
			// not running and created from the push
			if( _instance.isActivityAlive() )
				_instance.checkForNotifications();
		}
		return _instance;
	}

	
	public static void onStart()
	{
		_isAppInForeground = true;
	}


	public static void onResume()
	{
		_isAppInForeground = true;
	}


	public static void onStop()
	{
		_isAppInForeground = false;
	}


	public static void onPause()
	{
		_isAppInForeground = false;
	}


	public static void onNewIntent( Intent intent )
	{
		Log.i( "Prime31", "got new intent: " + intent );
		// When this is the first call, instance() creates the singleton and runs
		// checkForNotifications before this assignment, so the stored intent only affects later
		// checks.
		instance()._lastIntent = intent;
	}


	private GoogleCloudMessaging gcmInstance()
	{
		if( _gcmInstance == null )
		{
			_gcmInstance = GoogleCloudMessaging.getInstance( getActivity() );
		}

		return _gcmInstance;
	}


	private SharedPreferences prefsInstance()
	{
		if( _prefs == null )
		{
			// Named after the class's simple name; register, unRegister and all three tasks read
			// and write this one file.
			_prefs = getActivity().getSharedPreferences( GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
		}

		return _prefs;
	}


	/**
	 * A true result tells GCMBroadcastReceiver that Unity took the push; on false it builds its
	 * own system notification from the same JSON.
	 */
	public boolean receivedNotification( String json )
	{
		// tell Unity the good news
		if( isActivityAlive() && _isAppInForeground )
		{
			Log.i( "Prime31", "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", json );
			return true;
		}

		return false;
	}


	// handles an app launch or resume that came from a push notification
	public void checkForNotifications()
	{
		// we stored the last Intent in onNewIntent for this situation. if there was not an Intent found we
		// must have received the Intent directly so use it instead
		Bundle bundle = null;
		// _lastIntent goes first because the activity's getIntent() can still hold the intent that
		// originally launched it.
		if( _lastIntent != null )
			bundle = _lastIntent.getExtras();
		else
			bundle = getActivity().getIntent().getExtras();

		if( bundle != null )
		{
			// This is the extra that GCMBroadcastReceiver attaches to the PendingIntent of the
			// notification it posts.
			if( bundle.containsKey( "notificationData" ) )
			{
				String notificationData = bundle.getString( "notificationData" );
				receivedNotification( notificationData );
			}
		}
	}


	public void register( String gcmSenderId )
	{
		_gcmSenderId = gcmSenderId;

		// use the stored registration ID if we already have one
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );

		// A stored ID skips the network call entirely, even when gcmSenderId differs from the
		// stored sender ID.
		if( _registrationId != null )
		{
			UnitySendMessage( "registrationSucceeded", _registrationId );
		}
		else
		{
			// Creating the AsyncTask on the UI thread means onPostExecute, and so the Unity
			// callback, also runs there.
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					new CloudRegistrationTask().execute( null, null, null );
				}
			});
		}
	}


	public void unRegister()
	{
		// we can only unregister if a registration ID was stored
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );

		// Without a stored ID no unregister call is attempted, and the failure is reported
		// immediately.
		if( _registrationId == null )
		{
			UnitySendMessage( "unregistrationFailed", "Device was not registered so it cannot be unregistered." );
		}
		else
		{
			runSafelyOnUiThread( new Runnable()
			{
				public void run()
				{
					new CloudUnregistrationTask().execute( null, null, null );
				}
			});
		}
	}


	public void sendTestMessage( final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				new CloudSendMessageTask().execute( message, null, null );
			}
		});
	}


	public void cancelAll()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				NotificationManager nm = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
				nm.cancelAll();
			}
		});
	}


	/**
	 * The receiver's getString tries this alternate key whenever the payload lacks the original
	 * key.
	 */
	public void setPushNotificationAlternateKey( String key, String alternateKey )
	{
		final PushPrefs pp = new PushPrefs( getActivity() );
		pp.setNotificationAlternateKey( key, alternateKey );
	}


	/**
	 * Used only when neither the key nor its alternate key appears in the payload.
	 */
	public void setPushNotificationDefaultValueForKey( String key, String value )
	{
		final PushPrefs pp = new PushPrefs( getActivity() );
		pp.setDefaultValueForNotificationKey( key, value );
	}


	private class CloudRegistrationTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground( Void... params )
		{
			// null means success. Any exception's message, or the exception itself when it has none,
			// becomes the failure text sent to Unity.
			String result = null;
			try
			{
				// register blocks on the network, which is why this step runs in doInBackground.
				_registrationId = gcmInstance().register( _gcmSenderId );

				// Persist the regID - no need to register again.
				final SharedPreferences.Editor prefsEdit = prefsInstance().edit();
				prefsEdit.putString( PROPERTY_REG_ID, _registrationId );
				prefsEdit.putString( PROPERTY_GCM_SENDER_ID, _gcmSenderId );
				// commit writes synchronously, and that is allowed here because this code is
				// already off the UI thread.
				prefsEdit.commit();
			}
			catch( Exception ex )
			{
				result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			if( errorMessage == null )
				UnitySendMessage( "registrationSucceeded", _registrationId );
			else
				UnitySendMessage( "registrationFailed", errorMessage );
		}
	}


	private class CloudUnregistrationTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground( Void... params )
		{
			String result = null;
			try
			{
				gcmInstance().unregister();

				// Forget the stored regID and sender ID.
				final SharedPreferences.Editor prefsEdit = prefsInstance().edit();
				prefsEdit.remove( PROPERTY_REG_ID );
				prefsEdit.remove( PROPERTY_GCM_SENDER_ID );
				prefsEdit.commit();

				// Cleared only after the stored values have been removed; if unregister throws,
				// both the field and the preferences keep the old ID.
				_registrationId = null;
			}
			catch( Exception ex )
			{
				result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}

			return result;
		}

		@Override
		protected void onPostExecute( String errorMessage )
		{
			if( errorMessage == null )
				UnitySendMessage( "unregistrationSucceeded", "" );
			else
				UnitySendMessage( "unregistrationFailed", errorMessage );
		}
	}


	private class CloudSendMessageTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground( String... testMessage )
		{
			// "1" means the message was sent; anything else is error text, or null when the
			// exception has no message.
			String didSendSomething = "1";
			String gcmSenderId = prefsInstance().getString( PROPERTY_GCM_SENDER_ID, null );
			// The sender ID is written only by a successful registration, so this early return
			// blocks sends from a device that never registered.
			if( gcmSenderId == null )
			{
				Log.i( "Prime31", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error." );
				return "gcmSenderId is null";
			}

			try
			{
				Bundle data = new Bundle();
				data.putString( "title", "Test Message Title" );
				data.putString( "subtitle", "Test Message Subtitle" );
				data.putString( "tickerText", "Ticker Text Test String" );
				data.putString( "message", testMessage[0] );

				String id = Integer.toString( msgId.incrementAndGet() );
				Log.i( "Prime31", "sending test to: " + gcmSenderId + "@gcm.googleapis.com with data: " + data.toString() );
				gcmInstance().send( gcmSenderId + "@gcm.googleapis.com", id, data );
			}
			catch( Exception ex )
			{
				didSendSomething = ex.getMessage();
			}

			return didSendSomething;
		}

		@Override
		protected void onPostExecute( String didSendIfThisIsOne )
		{
			if( didSendIfThisIsOne == "1" )
				Log.i( "Prime31", "Message successfully sent" );
			else
				Log.i( "Prime31", "Message failed to send with error: " + didSendIfThisIsOne );
		}
	}

}
