/*
 * Forwards each lifecycle step and each new intent of this Unity player activity to static hooks
 * of GoogleCloudMessagingPlugin. Each hook runs after the superclass call, so the plug-in only
 * learns of a state once the activity has entered it.
 */
package com.ixsafen;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launch activity: hands its lifecycle to the plug-in so that it knows when the app is in the
 * foreground and which intent started it.
 */
public class GoogleCloudMessagingActivity extends UnityPlayerActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleCloudMessagingPlugin.onStart();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		GoogleCloudMessagingPlugin.onResume();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		GoogleCloudMessagingPlugin.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleCloudMessagingPlugin.onStop();
	}


	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		GoogleCloudMessagingPlugin.onNewIntent( intent );
	}
}
