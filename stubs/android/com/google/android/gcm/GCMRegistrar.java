/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves that library): keeps the
 * registration id and whether the app's server holds it in the app's own preferences, and sends
 * register and unregister requests to the Google services package, which answers with a
 * registration intent.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar
{

	static final String GSF_PACKAGE = "com.google.android.gsf";

	private static final String PREFERENCES = "com.google.android.gcm";

	private static final String REGISTRATION_ID = "regId";

	private static final String ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	/**
	 * Returns "" when the phone holds no id.
	 */
	public static String getRegistrationId(Context context)
	{
		// Unlike the library, this stub does not drop the stored id when the app's version
		// changes.
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds)
	{
		Intent intent = request(context, "com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static void unregister(Context context)
	{
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		// No expiry here, whereas the library treats the flag as lapsed after its lifespan, a week
		// by default.
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	/**
	 * Nothing of this stand-in outlives the activity that used it.
	 */
	public static void onDestroy(Context context)
	{
	}

	static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString(REGISTRATION_ID, regId).commit();
	}

	/**
	 * The "app" extra tells the Google services package which app asks.
	 */
	private static Intent request(Context context, String action)
	{
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
