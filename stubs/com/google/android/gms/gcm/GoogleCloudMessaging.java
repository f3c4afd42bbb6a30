/*
 * Imitates the GCM client locally; each network call fails with SERVICE_NOT_AVAILABLE when no
 * network is connected.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM client (play-services-gcm is not served): it tells GCM broadcasts apart,
 * makes a registration id from the app's package and the sender id, and logs upstream messages
 * instead of sending them. Every network call fails while the device has no connected network.
 */
public class GoogleCloudMessaging
{
	private static final String TAG = "GCM";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private final Context context;


	private GoogleCloudMessaging( Context context )
	{
		this.context = context.getApplicationContext();
	}


	public static GoogleCloudMessaging getInstance( Context context )
	{
		return new GoogleCloudMessaging( context );
	}


	public String getMessageType( Intent intent )
	{
		if( !ACTION_RECEIVE.equals( intent.getAction() ) )
			return null;
		String messageType = intent.getStringExtra( "message_type" );
		return messageType == null ? "gcm" : messageType;
	}


	public String register( String... senderIds ) throws IOException
	{
		checkNetwork();
		if( senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty() )
			throw new IOException( "INVALID_SENDER" );
		String app = context.getPackageName() + ":" + senderIds[0];
		// Unlike GCM's server-issued id, this is a name-based UUID of package and first sender, so
		// it repeats.
		return UUID.nameUUIDFromBytes( app.getBytes( "UTF-8" ) ).toString();
	}


	public void unregister() throws IOException
	{
		checkNetwork();
	}


	public void send( String to, String msgId, Bundle data ) throws IOException
	{
		checkNetwork();
		Log.i( TAG, "upstream message " + msgId + " to " + to + ": " + data );
	}


	private void checkNetwork() throws IOException
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = cm.getActiveNetworkInfo();
		if( network == null || !network.isConnected() )
			throw new IOException( "SERVICE_NOT_AVAILABLE" );
	}
}
