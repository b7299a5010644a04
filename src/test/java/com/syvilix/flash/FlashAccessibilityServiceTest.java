/*
 * Checks that a notification from a chosen package blinks the LED through
 * FlashAccessibilityService only while the screen is off and no call rings, and that the low
 * variant also blinks with the screen on once OnlyScreenOff is cleared.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlashAccessibilityServiceTest extends AppTest
{

	private void notify(AccessibilityService service, String packageName)
	{
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		service.onAccessibilityEvent(event);
	}

	@Test
	public void connectedServiceBlinksForChosenAppsWhileTheScreenIsOff() throws Exception
	{
		preferences().edit().putBoolean("com.example.chat", true)
				.putInt(RingSettings.Setting_NotificationSpeed, 100).commit();
		FlashAccessibilityService service = Robolectric.setupService(FlashAccessibilityService.class);
		service.onServiceConnected();
		assertEquals(FlashOnCallService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		battery(80);

		notify(service, "com.example.chat");
		// The screen is still on, so even a chosen app does not take the LED.
		assertEquals(0, FlashRingCamera.RingMode);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		notify(service, "com.example.other");
		// The screen is off, but this package was never chosen.
		assertEquals(0, FlashRingCamera.RingMode);

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
		notify(service, "com.example.chat");
		// A ringing call keeps notifications from taking the LED.
		assertEquals(0, FlashRingCamera.RingMode);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		idle();
		notify(service, "com.example.chat");
		assertEquals(3, FlashRingCamera.RingMode);
		// Three lit steps is the default notification count, the 3 times the settings screen shows
		// before any change.
		assertEquals(3, litStepsUntilReleased());
	}

	@Test
	public void lowVariantBlinksWithTheScreenOnWhenAllowed() throws Exception
	{
		preferences().edit().putBoolean("com.example.chat", true).putBoolean(RingSettings.Setting_OnlyScreenOff, false)
				.putInt(RingSettings.Setting_NotificationSpeed, 100).commit();
		FlashAccessibilityServiceLow service = Robolectric.setupService(FlashAccessibilityServiceLow.class);
		service.onServiceConnected();
		battery(80);

		notify(service, "com.example.chat");
		assertTrue(litStepsUntilReleased() > 0);
	}
}
