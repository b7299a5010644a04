/*
 * Drives FlashOnCallService through simulated phone, SMS, sensor and boot events and checks LED
 * ownership and lit steps: a ringing call takes mode 1 until answered or hung up, each settings
 * gate alone blocks it, an SMS blinks its set count in mode 2, a shake ends a blink and
 * unregisters the sensor, and boot starts the service unless every mode is off.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FlashOnCallServiceTest extends AppTest
{

	private void startService()
	{
		// A 100 ms step keeps every blink short; the battery broadcast gives the service a level
		// of 80 to compare with BatteryLife.
		preferences().edit().putInt(RingSettings.Setting_Speed, 100).commit();
		Robolectric.setupService(FlashOnCallService.class);
		battery(80);
	}

	private void call(int state)
	{
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(state, "5550100");
		// Idling lets the call-state listener run before the test looks at RingMode.
		idle();
	}

	private static String inMinutes(int minutes)
	{
		// Formats the wall-clock time the given minutes from now as HH:mm, the form the window
		// settings take.
		return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	@Test
	public void ringingCallBlinksUntilAnsweredOrHungUp() throws Exception
	{
		startService();
		for (int end : new int[] { TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE })
		{
			call(TelephonyManager.CALL_STATE_RINGING);
			assertEquals(1, FlashRingCamera.RingMode);
			await(AppTest::ledOn);
			call(end);
			// Ending the call releases at once, and after a pause with the looper drained no late
			// step relights it; both OFFHOOK and IDLE are tried.
			assertTrue(released());
			Thread.sleep(300);
			idle();
			assertTrue(released());
		}
	}

	@Test
	public void ringingCallIsGatedByModeBatteryDayAndWindow() throws Exception
	{
		startService();
		// Each editor is built now but committed only after a clear, so every gate is tested
		// alone: Normal off with the ringer normal, a minimum of 81 above the level of 80, no
		// weekday, and a window that starts an hour ahead.
		SharedPreferences.Editor[] gates = {
				preferences().edit().putBoolean(RingSettings.Setting_Normal, false),
				preferences().edit().putInt(RingSettings.Setting_BatteryLife, 81),
				preferences().edit().putBoolean(RingSettings.Setting_SUN, false)
						.putBoolean(RingSettings.Setting_MON, false).putBoolean(RingSettings.Setting_TUE, false)
						.putBoolean(RingSettings.Setting_WED, false).putBoolean(RingSettings.Setting_THU, false)
						.putBoolean(RingSettings.Setting_FRI, false).putBoolean(RingSettings.Setting_SAT, false),
				preferences().edit().putString(RingSettings.Setting_STime, inMinutes(60))
						.putString(RingSettings.Setting_ETime, inMinutes(120)) };
		for (SharedPreferences.Editor gate : gates)
		{
			preferences().edit().clear().putInt(RingSettings.Setting_Speed, 100).commit();
			gate.commit();
			call(TelephonyManager.CALL_STATE_RINGING);
			assertEquals(0, FlashRingCamera.RingMode);
			call(TelephonyManager.CALL_STATE_IDLE);
		}
		preferences().edit().clear().putInt(RingSettings.Setting_Speed, 100)
				.putBoolean(RingSettings.Setting_Normal, false).commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// With Normal off but the ringer set to vibrate, the Vibrate setting applies and the call
		// blinks, so the ringer mode picks which switch counts.
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(1, FlashRingCamera.RingMode);
		call(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void overnightWindowRunsPastMidnight()
	{
		DateInfo dateInfo = new DateInfo();
		// Arguments are minutes of the day: a 22:00 to 06:00 window wraps midnight, so 23:00 and
		// 05:00 fall inside and noon does not.
		assertTrue(dateInfo.isBetween2Time(23 * 60, 22 * 60, 6 * 60));
		assertTrue(dateInfo.isBetween2Time(5 * 60, 22 * 60, 6 * 60));
		assertFalse(dateInfo.isBetween2Time(12 * 60, 22 * 60, 6 * 60));
	}

	@Test
	public void smsBlinksTheSmsCount() throws Exception
	{
		preferences().edit().putInt(RingSettings.Setting_SMSTimes, 2).commit();
		startService();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Delivered on this thread, so that no step of the blink runs before the count starts.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(sms).get(0);
		receiver.onReceive(app, sms);
		assertEquals(2, FlashRingCamera.RingMode);
		assertEquals(2, litStepsUntilReleased());

		// A second SMS during the blink starts the count again, alone at the set speed of 100 ms.
		receiver.onReceive(app, sms);
		await(AppTest::ledOn);
		await(() -> !ledOn());
		long start = System.nanoTime();
		receiver.onReceive(app, sms);
		assertEquals(2, litStepsUntilReleased());
		// Two lit steps, each on and then off for 100 ms, give the 400 ms floor.
		assertTrue(System.nanoTime() - start >= 4 * 100 * 1000000L);

		preferences().edit().putBoolean(RingSettings.Setting_SMS, false).commit();
		receiver.onReceive(app, sms);
		assertEquals(0, FlashRingCamera.RingMode);
	}

	@Test
	public void shakeStopsTheBlink() throws Exception
	{
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startService();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(sms).get(0);
		receiver.onReceive(app, sms);
		// With Shake off the blink registers no sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		litStepsUntilReleased();

		preferences().edit().putBoolean(RingSettings.Setting_Shake, true).commit();
		call(TelephonyManager.CALL_STATE_RINGING);
		await(AppTest::ledOn);

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 12 }).build());
		idle();
		// A reading of 12 on z with 9.8 on y leaves the LED on while 19 ends the blink, so the
		// shake threshold lies between the two.
		assertTrue(ledOn());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 19 }).build());
		idle();
		assertTrue(released());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		receiver.onReceive(app, sms);
		receiver.onReceive(app, sms);
		// Two SMS in a row still hold one listener, so a restart does not register twice; a shake
		// on the x axis ends the blink too.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 19, 9.8f, 0 }).build());
		idle();
		assertTrue(released());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void bootStartsTheServiceUnlessAllModesAreOff()
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(FlashOnCallService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		preferences().edit().putBoolean(RingSettings.Setting_Normal, false)
				.putBoolean(RingSettings.Setting_Vibrate, false).putBoolean(RingSettings.Setting_Silent, false)
				.putBoolean(RingSettings.Setting_SMS, false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With Normal, Vibrate, Silent and SMS all off, the boot receiver starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
