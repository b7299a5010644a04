/*
 * Checks GCM registration and push handling end to end while a PushServer on this machine records
 * ids. Registration starts only when Google services are present, a new id is sent to the server,
 * and a server that can't be reached makes the app unregister from GCM. Pushes with direct 1 open
 * their target at once, or after the unlock when the keyguard is up; the others become
 * notifications that open the target on tap.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;

import pushserver.PushServer;

/**
 * The push server stand-in runs on this machine, and the app reaches it as its HTTP proxy.
 */
public class PushTest extends AppTest
{

	private PushServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new PushServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Cleared so that later tests in the same JVM don't send requests to a stopped proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Intent registration(String extra, String value)
	{
		// Registration results arrive as broadcasts with either registration_id or unregistered
		// set.
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}

	private Intent push(String type, String direct, String sound, String content)
	{
		// type picks the target, direct 1 opens it at once and 0 posts a notification, sound 1
		// adds the default sound, and content is the store link, web address or message.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("direct", direct)
				.putExtra("sound", sound).putExtra("alert", "News").putExtra("content", content);
	}

	@Test
	public void launchWithoutAnIdAsksGcmToRegisterAndTheIdReachesTheServer()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		// Without the Google services package, no REGISTER request is made.
		assertFalse(requested("com.google.android.c2dm.intent.REGISTER"));

		installGoogleServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(requested("com.google.android.c2dm.intent.REGISTER"));

		deliver(registration("registration_id", "phone-1"));
		assertEquals("phone-1", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.ids().contains("phone-1"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		deliver(registration("unregistered", "com.syvilix.flash"));
		// An unregistered result clears the stored id to empty and removes it from the server.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(server.ids().contains("phone-1"));
	}

	@Test
	public void launchWithAnIdRegistersItAtTheServerOrElseUnregistersFromGcm() throws Exception
	{
		installGoogleServices();
		deliver(registration("registration_id", "phone-2"));
		// Emptying the server's set makes the launch below prove that a stored id is sent again.
		server.ids().clear();

		Robolectric.buildActivity(MainActivity.class).setup();
		// The send runs off the main thread, hence the wait.
		await(() -> server.ids().contains("phone-2"));
		assertFalse(requested("com.google.android.c2dm.intent.UNREGISTER"));

		server.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		// With the server stopped the send fails, and the app then asks GCM to unregister and
		// marks itself off the server.
		await(() -> requested("com.google.android.c2dm.intent.UNREGISTER"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void directPushesOpenAtOnceAndWaitForTheUnlock()
	{
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = shadowOf(app.getPackageManager())
				.addActivityIfNotPresent(new ComponentName("com.example.browser", "com.example.browser.Browser"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

		deliver(push("market", "1", "0", "market://details?id=com.example.chat"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending", opened.getComponent().getPackageName());
		assertEquals("market://details?id=com.example.chat", opened.getDataString());

		deliver(push("browser", "1", "0", "https://example.com/news"));
		opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.browser", opened.getComponent().getPackageName());
		assertEquals("https://example.com/news", opened.getDataString());

		deliver(push("message", "1", "0", "Hello"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Restricted input mode marks the keyguard as up, so direct pushes are held.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		deliver(push("market", "1", "0", "market://details?id=com.example.chat"),
				push("market", "1", "0", "market://details?id=com.example.mail"));
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// USER_PRESENT opens every held push; their order isn't fixed, hence sets.
		assertEquals(Set.of("market://details?id=com.example.chat", "market://details?id=com.example.mail"),
				Set.of(shadowOf(app).getNextStartedActivity().getDataString(),
						shadowOf(app).getNextStartedActivity().getDataString()));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// The held list was emptied, so a second unlock opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void otherPushesNotifyAndOpenOnTap()
	{
		deliver(push("market", "0", "1", "market://details?id=com.example.chat"));
		deliver(push("browser", "0", "0", "https://example.com/news"));
		deliver(push("message", "0", "0", "Hello"));

		List<Notification> notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Notifications come back in posting order: market, browser, message.
		assertEquals(3, notifications.size());
		Intent market = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals("com.android.vending", market.getComponent().getPackageName());
		// Only the first push asked for sound.
		assertTrue((notifications.get(0).defaults & Notification.DEFAULT_SOUND) != 0);
		Intent browser = shadowOf(notifications.get(1).contentIntent).getSavedIntent();
		// The browser notification names a fixed package rather than the one resolved for direct
		// pushes.
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertEquals(0, notifications.get(1).defaults & Notification.DEFAULT_SOUND);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notifications.get(2).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
