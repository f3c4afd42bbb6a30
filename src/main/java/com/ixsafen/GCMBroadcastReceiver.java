package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a notification for GCM pushes that arrive while the app is not in the foreground. When the
 * app is in the foreground, the payload goes straight to Unity instead.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	private static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";


	/**
	 * Serves as both the notification id and the PendingIntent request code. It stays 101 unless
	 * the payload, an alternate key or a preset default supplies notificationId.
	 */
	private int _notificationIdAndRequestCode = 101;
	static final String TAG = "Prime31-GCMReceiver";
	private Bundle _bundle;
	private PushPrefs _pushPrefs;

	// Constants
	private final String NOTIFICATION_ID_KEY = "notificationId";
	private final String GROUP_ID_KEY = "groupKey";
	private final String VIBRATE_KEY = "vibrate";
	private final String SOUND_KEY = "sound";
	private final String SOUND_URI_KEY = "sound-uri";
	private final String LIGHTS_KEY = "lights";
	private final String TICKER_TEXT_KEY = "tickerText";
	private final String TITLE_KEY = "title";
	private final String SUBTITLE_KEY = "subtitle";
	private final String SMALL_ICON_KEY = "smallIcon";
	private final String LARGE_ICON_KEY = "largeIcon";
	private final String COLOR_KEY = "color";
	private final String IS_GROUP_SUMMARY_KEY = "isGroupSummary";


	// Serialize all the notification extras into a JSON string.
	private String jsonize( Bundle bundle )
	{
		// Returned unchanged if building the JSON throws, so callers always get a parseable
		// object.
		String json = "{}";
		try 
		{
			Map<String, Object> map = new HashMap<String, Object>();
		
			for( String key : bundle.keySet() )
			{
				map.put( key, bundle.get( key ) );
			}
		
			JSONObject jsonObject = new JSONObject( map );
			json = jsonObject.toString();
		} catch( Exception e ) {
			Log.i( TAG, "Error creating JSON" + e.getMessage() );
		}

		return json;
	}


	// Looks up the String value for the key (including alternate keys and default values) and parses it as an int.
	// A value that cannot be parsed yields 0.
	private int getInt( String key, int defaultValue )
	{
		String val = getString( key );
		int returnValue = defaultValue;
		if( val != null )
		{
			try 
			{
			returnValue = Integer.parseInt( val );
			} catch( Exception e )
			{
				Log.i( TAG , "The value you sent for " + key + " cannot be converted to an int" );
			    returnValue = 0;
			} 
		}
		
		return returnValue;
	}


	@Override
	public void onReceive( Context context, Intent intent )
	{
		try
		{
			// See if this is a registration ID update prior to getting a message.
			String registrationId = intent.getExtras().getString("registration_id");
			if( registrationId != null && !registrationId.equals("") )
				Log.i( TAG, "FOUND REGISTRATION ID: " + registrationId );
		} 
		catch( Exception e ) { }

		if( C2DM_RECEIVE.equals( intent.getAction() ) )
			Log.i( TAG, "got action: " + C2DM_RECEIVE );
		else if( C2DM_REGISTRATION.equals( intent.getAction() ) )
			Log.i( TAG, "got action: " + C2DM_REGISTRATION );

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );
		Bundle extras = intent.getExtras();
	
		// Important: the GCM broadcast receivers can pass on the message type.
		String messageType = gcm.getMessageType( intent );
		Log.i( TAG, "recieved broadcast. message type from bundle is " + messageType );

		// Intents that GoogleCloudMessaging does not recognise as GCM messages end here.
		if( messageType == null )
		{
			Log.i( TAG, "received a null message type so we arent interested. aborting" );
			return;
		}

		// send_error and deleted_messages are only logged. No notification and no Unity call
		// follow.
		if( "send_error".equals( messageType ) )
		{
			Log.i( TAG, "received a send error so aborting" );
		}
		else if( "deleted_messages".equals( messageType ) )
		{
			Log.i( TAG, "received a message deleted so aborting" );
		}
		else
		{
			// Post notification of received message
			Log.i( TAG, "received a proper push notification." );
			String notificationData = jsonize( extras );

			// With the app running or suspended, we can call Unity directly. When told "yes" we know that we're
			// running so we abort. If told "no", we make our own notification.
			if( GoogleCloudMessagingPlugin.instance().receivedNotification( notificationData ) )
			{
				Log.i( TAG, "got notification while running. sending to Unity" );
			}
			else
			{
				Log.i( TAG, "got notification while we are NOT running so posting now" );
				try
				{
					// Any exception from building the notification is caught here, including a
					// non-numeric notificationId, so nothing is posted in that case.
					sendNotification( context, extras, notificationData );
				}
				catch( Exception e )
				{
					Log.i( TAG, "Exception creating and sending notification: " + e );
				}
			}
		}
	}


	// Helper that determines if we have a notificationData key/value in the push, if it contains an alternate key that we
	// can use or if there is a default value that we can substitute instead.
	private boolean containsKey( String key )
	{
		// Mirrors the lookup order of getString. A key counts as present if the payload, the
		// payload under its alternate key, or a preset default supplies it.
		if( !_bundle.containsKey( key ) )
		{
			String alternateKey = _pushPrefs.getNotificationAlternateKey( key );
			if( alternateKey == null || !_bundle.containsKey( alternateKey ) )
			{
				if( !_pushPrefs.containsNotificationDefaultValueForKey( key ) )
					return false;		
			}
		}

		return true;
	}


	// We try to find the value for a given key. First we look to see if it is in the payload. If not there we look to see if we
	// have an alternate key the user set for that key and look there. We finally look to see if we have a default string registered
	// for that key.
	private String getString( String key )
	{
		return getString( key, null );
	}
	/**
	 * Lookup order: payload key, then payload alternate key, then preset default, then
	 * defaultValue. Only a null at each step moves on. An empty string is kept as found.
	 */
	private String getString( String key, String defaultValue )
	{
		String val = _bundle.getString( key );
		if( val == null && _pushPrefs.containsNotificationAlternateKey( key ) )
		{
			String alternateKey = _pushPrefs.getNotificationAlternateKey( key );
			Log.i( TAG, "Push payload did not contain key [" + key + "]. Going to use this alternate key instead: " + alternateKey );
			val = _bundle.getString( alternateKey );
		}

		// we want to fallback to preset default values if we have them
		if( val == null && _pushPrefs.containsNotificationDefaultValueForKey( key ) )
		{
			val = _pushPrefs.getDefaultValueForNotificationKey( key );
			Log.i( TAG, "could not find any data for key [" + key + "] or it's alternate key but did find a preset default value to use: " + val );
		}

		if( val == null )
			val = defaultValue;

		return val;
	}


	@SuppressLint("NewApi")
	private void sendNotification( Context context, Bundle bundle, String notificationData )
	{
		// These two fields must be set before any containsKey or getString call below, because
		// both read them.
		_pushPrefs = new PushPrefs( context );
		_bundle = bundle;

		if( containsKey( NOTIFICATION_ID_KEY ) )
		{
			// Integer.parseInt throws on a non-numeric value. The exception propagates to
			// onReceive.
			_notificationIdAndRequestCode = Integer.parseInt( getString( NOTIFICATION_ID_KEY ) );
			Log.i( TAG, "found a custom notificationId to use for the notification: " + _notificationIdAndRequestCode );
		}

		// Main activity intent (this is the intent that is our launch activity: the one that has the
		// android.intent.action.MAIN / android.intent.category.LAUNCHER for the intent filters).
		String name = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent().getClassName();
		ComponentName componentName = new ComponentName( context.getPackageName(), name );
		Intent notificationIntent = new Intent().setComponent( componentName );
				
		// checkForNotifications reads this extra when the launch activity starts from the
		// notification.
		notificationIntent.putExtra( "notificationData", notificationData );
		// Distinct notification ids give distinct PendingIntents. A repeated id reuses the earlier
		// one, and FLAG_UPDATE_CURRENT puts this push's data in it. FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity( context, _notificationIdAndRequestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );
		mBuilder.setContentIntent( contentIntent );
		mBuilder.setAutoCancel( true );
		mBuilder.setSmallIcon( context.getApplicationInfo().icon );

		// allow the user to set an accent color to use
		if( containsKey( COLOR_KEY ) )
		{
			// The color must be a signed decimal int, since parseInt rejects hex. For example,
			// opaque blue 0xFF0000FF is sent as "-16776961".
			mBuilder.setColor( getInt( COLOR_KEY, 0xFFFFFFFF ) );
			Log.i( TAG, "found a custom color for the notification: " + getInt( COLOR_KEY, 0xFFFFFFFF ) );
		}

		// check for a notification group
		if( containsKey( GROUP_ID_KEY ) )
		{
			String notificationGroup = getString( GROUP_ID_KEY );
			mBuilder.setGroup( notificationGroup );
			Log.i( TAG, "found a custom groupKey for the notification: " + notificationGroup );

			// if we're a group notification check if it needs to also be a group summary
			String isGroupSummary = getString( IS_GROUP_SUMMARY_KEY );
			if( containsKey( IS_GROUP_SUMMARY_KEY ) && !"false".equalsIgnoreCase( isGroupSummary ) && !"0".equals( isGroupSummary ) )
			{
				mBuilder.setGroupSummary( true );
				Log.i( TAG, "-- marking notification as a group summary for groupKey: " + notificationGroup );
			}
		}

		// These fallback texts show only when payload, alternate key and preset default all lack
		// the key.
		mBuilder.setContentTitle( getString( TITLE_KEY, "Default title (title parameter not sent with notification)" ) );
		mBuilder.setContentText( getString( SUBTITLE_KEY, "Default subtitle (subtitle parameter not sent with notification)" ) );
		if( containsKey( TICKER_TEXT_KEY ) )
			mBuilder.setTicker( getString( TICKER_TEXT_KEY ) );

		// check for a custom small icon
		if( containsKey( SMALL_ICON_KEY ) )
		{
			String assetPath = getString( SMALL_ICON_KEY );
			try
			{
				// assetPath is the drawable resource name we want
				Log.i( TAG, "attempting to find smallIcon resource ID dynamically..." );
				// getIdentifier returns 0 when no drawable of that name exists; the app icon set above
				// then stays.
				int assetId = context.getResources().getIdentifier( assetPath, "drawable", context.getPackageName() );
				if( assetId == 0 )
				{
					Log.i( TAG, "could not find small icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package..." );
					assetId = context.getResources().getIdentifier( assetPath, "drawable", "com.ixsafen.GoogleCloudMessaging" );
				}
				Log.i( TAG, "smallIcon resource ID: " + assetId );
				if( assetId != 0 )
					mBuilder.setSmallIcon( assetId );
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception loading smallIcon via asset ID: " + e );
			}
		}

		// The value is first tried as a drawable name. If that fails, it is tried as a path
		// relative to the app's assets folder.
		if( containsKey( LARGE_ICON_KEY ) )
		{
			boolean didLoadIcon = false;
			String assetPath = getString( LARGE_ICON_KEY );
			Log.i( TAG, "found largeIcon path: " + assetPath );

			// first, check to see if the path is really a drawable resource name. we can load directly from there. if not
			// it could be the path to an icon stored in the assets
			try
			{
				// assetPath is the drawable resource name we want
				Log.i( TAG, "attempting to find largeIcon resource ID dynamically..." );
				int assetId = context.getResources().getIdentifier( assetPath, "drawable", context.getPackageName() );
				if( assetId == 0 )
				{
					Log.i( TAG, "could not find large icon resource ID in main package. Checking com.ixsafen.GoogleCloudMessaging package..." );
					assetId = context.getResources().getIdentifier( assetPath, "drawable", "com.ixsafen.GoogleCloudMessaging" );
				}
				Log.i( TAG, "resource ID: " + assetId );
				
				// Decoding is skipped when both lookups return 0, so the asset path fallback below
				// runs instead.
				if( assetId > 0 )
				{
					Bitmap largeIcon = BitmapFactory.decodeResource( context.getResources(), assetId );
					Log.i( TAG, "found large icon: " + largeIcon );
					mBuilder.setLargeIcon( largeIcon );
					didLoadIcon = true;
				}
			}
			catch( Exception e )
			{
				Log.i( TAG, "Exception loading largeIcon via asset ID: " + e );
			}

			// if we couldnt find the resource, we probably have a path to an image somewhere in the assets
			if( !didLoadIcon )
			{
				Log.i( TAG, "attempting to load icon via path..." );
				AssetManager am = context.getAssets();
				try
				{
					InputStream stream = am.open( assetPath );
					Bitmap largeIcon = BitmapFactory.decodeStream( stream );
					stream.close();
					mBuilder.setLargeIcon( largeIcon );
				}
				catch( Exception e )
				{
					Log.i( TAG, "Exception loading largeIcon via InputStream: " + e );
				}
			}
		}

		// Only exactly 1, or an absent key, enables each effect. Any other number disables it, and
		// so does unparseable text, because getInt turns it into 0. For example, sound="0" with
		// vibrate absent gives DEFAULT_VIBRATE | DEFAULT_LIGHTS.
		boolean playSound = getInt( SOUND_KEY, 1 ) == 1;
		boolean playVibrate = getInt( VIBRATE_KEY, 1 ) == 1;
		boolean playLights = getInt( LIGHTS_KEY, 1 ) == 1;

		int mDefaults = 0;
		if( playSound )
			mDefaults |= Notification.DEFAULT_SOUND;
		if( playVibrate )
			mDefaults |= Notification.DEFAULT_VIBRATE;
		if( playLights )
			mDefaults |= Notification.DEFAULT_LIGHTS;
		
		Log.i( TAG, "using notification defaults value: " + mDefaults );
		mBuilder.setDefaults( mDefaults );

		if( playSound )
		{
			Uri notification = null;

			try
			{
				// check for a custom sound-uri key
				if( containsKey( SOUND_URI_KEY ) )
				{
					notification = Uri.parse( getString( SOUND_URI_KEY ) );
					Log.i( TAG, "found " + SOUND_URI_KEY + " key so it will be used to override the notification sound" );
				}

				if( notification == null )
				{
					notification = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
					Log.i( TAG, "no sound-uri key found so droppiong back to Android defaults to find the ringtone uri" );
				}

				// Extra fall back for devices that do not configure the notification tone.
				if( notification == null )
				{
					notification = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
					if( notification == null )
						notification = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
				}

				if( notification != null )
				{
					Log.i( TAG, "notification Uri: " + notification );
					mBuilder.setSound( notification );
				}
			}
			catch( Exception e )
			{
				Log.i( TAG, "couldn't find Uri for a sound: " + e );
			}
		}

		mBuilder.setWhen( System.currentTimeMillis() );
		mNotificationManager.notify( _notificationIdAndRequestCode, mBuilder.build() );
		Log.i( TAG, "notification posted with id " + _notificationIdAndRequestCode );
	}

}
