/*
 * Launches MainActivity under Robolectric and checks that it shows stored settings, saves each
 * control as soon as it changes, and hands off to other screens, the store and the rating dialog.
 * Sliders map their progress to values: count sliders add 1, the battery slider adds 2, and the
 * speed slider's zero is 100 ms. Leaving the screen saves, ends the sample blink and releases the
 * camera.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest
{

	private ActivityController<MainActivity> controller;

	private MainActivity launch()
	{
		// setup() runs create, start and resume, so the screen is showing when the test taps it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private String text(int id)
	{
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private int shade(int id)
	{
		return ((ColorDrawable) controller.get().findViewById(id).getBackground()).getColor();
	}

	@Test
	public void launchShowsTheStoredSettingsAndRestartsTheService()
	{
		preferences().edit().putBoolean(RingSettings.Setting_Vibrate, false).putInt(RingSettings.Setting_Speed, 300)
				.putInt(RingSettings.Setting_SMSTimes, 5).putInt(RingSettings.Setting_CallTimes, 7)
				.putInt(RingSettings.Setting_BatteryLife, 30).putString(RingSettings.Setting_STime, "22:00")
				.putBoolean(RingSettings.Setting_MON, false).commit();
		MainActivity activity = launch();

		// Keys left unset show their defaults: Normal on, Shake off, end time 23:59 and Sunday on.
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBox_normal)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox_vibrate)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox_Shake)).isChecked());
		assertEquals("300 ms", text(R.id.Text_NSpeed));
		assertEquals("5 times", text(R.id.Text_flashSMSTimes));
		assertEquals("7 times", text(R.id.Text_NTimes));
		assertEquals("30%", text(R.id.Text_Battery));
		assertEquals("22:00", text(R.id.Text_TimeSetStart));
		assertEquals("23:59", text(R.id.Text_TimeSetEnd));
		// A day's shade follows its switch, 0x11ffffff when off and 0x44ffffff when on.
		assertEquals(0x11ffffff, shade(R.id.Text_Mon));
		assertEquals(0x44ffffff, shade(R.id.Text_Sun));

		Intent service = new Intent(activity, FlashOnCallService.class);
		// The launch restarts FlashOnCallService, with the stop coming before the start.
		assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		assertEquals(service.getComponent(), shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void checkBoxesSaveAtOnce()
	{
		MainActivity activity = launch();
		int[] boxes = { R.id.CheckBox_normal, R.id.CheckBox_vibrate, R.id.CheckBox_Silent, R.id.CheckBox_SMS,
				R.id.CheckBox_Shake };
		String[] keys = { RingSettings.Setting_Normal, RingSettings.Setting_Vibrate, RingSettings.Setting_Silent,
				RingSettings.Setting_SMS, RingSettings.Setting_Shake };
		for (int i = 0; i < boxes.length; i++)
		{
			// The first four switches default to on and Shake to off, hence i < 4 as the default
			// read.
			boolean before = preferences().getBoolean(keys[i], i < 4);
			activity.findViewById(boxes[i]).performClick();
			// The old value is the default here, so the assert fails if the click saved nothing.
			assertEquals(keys[i], !before, preferences().getBoolean(keys[i], before));
		}
	}

	@Test
	public void speedSliderSavesAndRunsASampleBlinkThatReleasesTheCamera() throws Exception
	{
		launch();
		// Moving the slider saves at once, relabels and starts a sample blink in mode 4.
		slider(controller.get(), R.id.layout_NSpeed).setProgress(0);

		assertEquals(100, preferences().getInt(RingSettings.Setting_Speed, 0));
		assertEquals("100 ms", text(R.id.Text_NSpeed));
		assertEquals(4, FlashRingCamera.RingMode);
		// The sample must light the LED and then release the camera on its own.
		assertTrue(litStepsUntilReleased() > 0);
	}

	@Test
	public void countAndBatterySlidersSaveAndRelabel()
	{
		launch();
		slider(controller.get(), R.id.layout_flashSMSTimes).setProgress(19);
		assertEquals(20, preferences().getInt(RingSettings.Setting_SMSTimes, 0));
		assertEquals("20 times", text(R.id.Text_flashSMSTimes));

		SeekBar calls = slider(controller.get(), R.id.layout_NTimes);
		calls.setProgress(1);
		assertEquals("2 times", text(R.id.Text_NTimes));
		// Progress 19 gives 20, which the call count labels Always rather than a number.
		calls.setProgress(19);
		assertEquals(20, preferences().getInt(RingSettings.Setting_CallTimes, 0));
		assertEquals("Always", text(R.id.Text_NTimes));

		slider(controller.get(), R.id.layout_battery).setProgress(0);
		assertEquals(2, preferences().getInt(RingSettings.Setting_BatteryLife, 0));
		// Progress 0 gives 2, the lowest battery limit.
		assertEquals("2%", text(R.id.Text_Battery).trim());
	}

	@Test
	public void timeLabelsOpenThe24HourPickerWhichSaves()
	{
		MainActivity activity = launch();
		activity.findViewById(R.id.Text_TimeSetEnd).performClick();
		TimePicker picker = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				TimePicker.class);
		assertTrue(picker.is24HourView());
		// Each change of hour or minute saves at once, so 5 and 7 give 05:07 with zero padding.
		picker.setHour(5);
		picker.setMinute(7);
		assertEquals("05:07", preferences().getString(RingSettings.Setting_ETime, null));
		assertEquals("05:07", text(R.id.Text_TimeSetEnd));

		activity.findViewById(R.id.Text_TimeSetStart).performClick();
		// The same picker now writes the start time and keeps its minute of 7, while the end time
		// stays as saved.
		picker.setHour(21);
		assertEquals("21:07", preferences().getString(RingSettings.Setting_STime, null));
		assertEquals("05:07", preferences().getString(RingSettings.Setting_ETime, null));
	}

	@Test
	public void tappingAWeekdayFlipsItAndItsShade()
	{
		MainActivity activity = launch();
		activity.findViewById(R.id.Text_Wed).performClick();
		assertFalse(preferences().getBoolean(RingSettings.Setting_WED, true));
		// One tap turns Wednesday off and dims it; a second turns it back on.
		assertEquals(0x11ffffff, shade(R.id.Text_Wed));
		activity.findViewById(R.id.Text_Wed).performClick();
		assertTrue(preferences().getBoolean(RingSettings.Setting_WED, false));
		assertEquals(0x44ffffff, shade(R.id.Text_Wed));
	}

	@Test
	public void notificationRowOpensTheAppsScreen()
	{
		launch().findViewById(R.id.Layout_FlashOnNotification).performClick();
		assertEquals(SelectNotification.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTriesTheAdThenAsksForARating()
	{
		MainActivity activity = launch();
		// The first back press goes to the ad, and it neither shows the rating dialog nor
		// finishes.
		activity.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate", rating.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button closes the app without rating.
		rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateFallsBackToTheStoreWebPage()
	{
		MainActivity activity = launch();
		// checkActivities(true) makes a launch fail unless an activity resolves it, and only the
		// web page is given one, so Rate must fall back to it.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=com.syvilix.flash"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = shadowOf(app.getPackageManager())
				.addActivityIfNotPresent(new android.content.ComponentName("com.example.browser", "Browser"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		activity.onBackPressed();
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreAppsOpensTheStoreSearch()
	{
		// Menu item 1 opens a store search and pins the store package.
		shadowOf(launch()).clickMenuItem(1);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://search?q=pub:SampleDeveloper", store.getDataString());
		assertEquals("com.android.vending", store.getComponent().getPackageName());
	}

	@Test
	public void leavingTheScreenStopsTheSampleBlink() throws Exception
	{
		launch();
		// Progress 15 sets a long step, so the blink is still midway when the screen pauses.
		slider(controller.get(), R.id.layout_NSpeed).setProgress(15);
		await(MainActivityTest::ledOn);
		Thread.sleep(100); // the sample thread now sleeps before its next step

		controller.pause();
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// Pausing shows the save toast and releases the LED with no further lit step.
		assertEquals(0, litStepsUntilReleased());
	}
}
