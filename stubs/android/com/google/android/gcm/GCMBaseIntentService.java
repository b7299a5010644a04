/*
 * Stand-in for the GCM client library's GCMBaseIntentService (no registry serves that library):
 * hands a registration intent to onRegistered, onUnregistered or onError, keeping the id on the
 * phone, and a received push message to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{

	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
		{
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null)
			{
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else
			{
				// Every error goes to onError; the library sends SERVICE_NOT_AVAILABLE to
				// onRecoverableError and retries.
				onError(context, intent.getStringExtra("error"));
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			// Deleted-messages notices also reach onMessage, unlike in the library.
			onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Returns whether the failed request may be tried again.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}
}
