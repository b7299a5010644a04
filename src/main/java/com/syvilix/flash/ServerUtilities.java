/*
 * Both calls block on an HTTP round trip and record the outcome with GCMRegistrar; register stores
 * whether the reply was 200, while unregister stores false whatever the server answers.
 */
package com.syvilix.flash;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the app's push server: a GET of SERVER_URL with the id appended records the id, a
 * DELETE of the same address forgets it. Whether the server holds the id is kept with
 * GCMRegistrar.
 */
public final class ServerUtilities
{

	/**
	 * Returns whether the server recorded the id. Called off the main thread.
	 */
	static boolean register(final Context context, final String regId)
	{
		final boolean registered = send("GET", regId);
		GCMRegistrar.setRegisteredOnServer(context, registered);
		return registered;
	}

	static void unregister(final Context context, final String regId)
	{
		send("DELETE", regId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	/**
	 * The id is appended to SERVER_URL unescaped and no body is read: only a 200 status counts as
	 * success, and any IOException, such as a refused connection, is logged and returns false.
	 */
	private static boolean send(final String method, final String regId)
	{
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(
					CommonUtilities.SERVER_URL + regId).openConnection();
			connection.setRequestMethod(method);
			final int status = connection.getResponseCode();
			connection.disconnect();
			Log.i(CommonUtilities.TAG, method + " " + regId + ": " + status);
			return status == HttpURLConnection.HTTP_OK;
		}
		catch (final IOException e)
		{
			Log.i(CommonUtilities.TAG, method + " " + regId + " failed: " + e);
			return false;
		}
	}
}
