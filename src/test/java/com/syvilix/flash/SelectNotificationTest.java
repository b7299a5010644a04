/*
 * Launches SelectNotification, the screen that picks which apps' notifications blink and sets
 * their count, speed and battery limit. It checks that apps are listed two to a row, that a tap
 * toggles and saves an app under its package name, and that every control saves at once.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectNotificationTest extends AppTest
{

	private SelectNotification activity;

	private void launch()
	{
		activity = Robolectric.buildActivity(SelectNotification.class).setup().get();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listsLauncherAppsTwoToARowAndTogglesThem() throws Exception
	{
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		for (String name : new String[] { "chat", "mail" })
		{
			ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			// Each component gets a MAIN/LAUNCHER filter so the screen's launcher query finds it.
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
		}
		launch();

		// With this app, three: the last one has a row of its own.
		LinearLayout apps = activity.findViewById(R.id.Layout_AppView);
		// The list fills in after launch, so the test waits for the first row.
		await(() -> apps.getChildCount() > 0);
		assertEquals(2, apps.getChildCount());
		List<String> labels = new ArrayList<>();
		View part = null;
		for (int i = 0; i < apps.getChildCount(); i++)
			for (int[] side : new int[][] { { R.id.Layout_LeftPart, R.id.Text_LeftPart },
					{ R.id.Layout_RightPart, R.id.Text_RightPart } })
			{
				View layout = apps.getChildAt(i).findViewById(side[0]);
				String label = ((TextView) layout.findViewById(side[1])).getText().toString();
				// Only visible halves count, so the hidden right half of the second row is left
				// out.
				if (layout.getVisibility() == View.VISIBLE)
					labels.add(label);
				if (label.equals("com.example.chat.Main"))
					part = layout;
			}
		Collections.sort(labels);
		assertEquals(Arrays.asList("Flash Alert", "com.example.chat.Main", "com.example.mail.Main"), labels);

		part.performClick();
		// The package name is the saved key, and the toast and a brighter shade confirm the
		// choice.
		assertTrue(preferences().getBoolean("com.example.chat", false));
		assertEquals("com.example.chat.Main Added", ShadowToast.getTextOfLatestToast());
		assertEquals(0x77FFFFFF, ((ColorDrawable) part.getBackground()).getColor());
		part.performClick();
		// A second tap clears it and returns the dim shade.
		assertFalse(preferences().getBoolean("com.example.chat", true));
		assertEquals(0x1AFFFFFF, ((ColorDrawable) part.getBackground()).getColor());
	}

	@Test
	public void dialogsAndCheckBoxesSaveAtOnce()
	{
		launch();
		// Left unset, the count shows its default of 3.
		assertEquals("3 times", text(R.id.Text_NotifyTimes));
		slider(activity, R.id.layout_NotifyTimes).setProgress(4);
		assertEquals(5, preferences().getInt(RingSettings.Setting_NotificationTimes, 0));
		assertEquals("5 times", text(R.id.Text_NotifyTimes));

		slider(activity, R.id.layout_Speed).setProgress(1);
		// Progress 1 gives 200 ms; this label has no space before ms, unlike the main screen's.
		assertEquals(200, preferences().getInt(RingSettings.Setting_NotificationSpeed, 0));
		assertEquals("200ms", text(R.id.Text_Speed));

		slider(activity, R.id.layout_Battery).setProgress(28);
		// Battery adds 2 to the progress, as on the main screen.
		assertEquals(30, preferences().getInt(RingSettings.Setting_BatteryLife2, 0));
		assertEquals("30%", text(R.id.Text_Battery));

		activity.findViewById(R.id.CheckBox_EnableScreenOff).performClick();
		// Both boxes default to on, so one click saves false.
		assertFalse(preferences().getBoolean(RingSettings.Setting_OnlyScreenOff, true));
		activity.findViewById(R.id.CheckBox_CallOff).performClick();
		assertFalse(preferences().getBoolean(RingSettings.Setting_CallOff, true));
	}

	@Test
	public void buttonOpensTheAccessibilitySettings()
	{
		launch();
		activity.findViewById(R.id.Btn_TurnA).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
