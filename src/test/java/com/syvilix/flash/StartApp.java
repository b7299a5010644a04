/*
 * Launches MainActivity through setup under Robolectric, then prints its view tree as text lines,
 * and afterwards answers the push registration request if one was made. The printing works depth
 * first: print descends into groups but prints a horizontal LinearLayout as one row, and describe
 * turns each leaf into text. After the registration intent is delivered, the stored id and the
 * server flag are read back from GCMRegistrar, and then the activity is torn down.
 */
package com.syvilix.flash;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/**
 * The app's start here: Robolectric stands for a phone with Google services, launches MainActivity
 * through its real lifecycle and prints what the main screen shows. Google services' answer to the
 * push registration is played here too: a new id comes back as a registration intent. Run with
 * mvn -q test -Dtest=StartApp (add -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT to reach a
 * running stubs/server push server).
 */
public class StartApp extends AppTest
{

	@Test
	public void start() throws Exception
	{
		// Runs before the activity is built, so what it installs is in place when setup starts the
		// lifecycle.
		installGoogleServices();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));

		if (requested("com.google.android.c2dm.intent.REGISTER"))
		{
			// The id is random for each run, so every run registers a distinct id.
			deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id",
					"start-" + UUID.randomUUID()));
			System.out.println("push: id " + GCMRegistrar.getRegistrationId(activity)
					+ ", held by the push server: " + GCMRegistrar.isRegisteredOnServer(activity));
		}
		// Ends the lifecycle in order, so onPause, onStop and onDestroy all run.
		controller.pause().stop().destroy();
	}

	private static void print(View view)
	{
		// A horizontal row becomes one line, which keeps side-by-side controls together; vertical
		// layouts and other groups recurse instead.
		if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL)
		{
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				line.append(describe(((ViewGroup) view).getChildAt(i))).append("  ");
			System.out.println(line.toString().trim());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
		else
		{
			System.out.println(describe(view));
		}
	}

	private static String describe(View view)
	{
		// Tested first because a CheckBox is also a TextView, and it would otherwise fall to the
		// plain text case.
		if (view instanceof CheckBox)
			return (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText();
		// A view that is not a text view adds only its two-space separator to a row.
		if (!(view instanceof TextView))
			return "";
		String text = ((TextView) view).getText().toString();
		// Only a ColorDrawable background is read: the exact color 0x44ffffff marks on and any
		// other color marks off, while other backgrounds add no mark.
		if (view.getBackground() instanceof ColorDrawable)
			text += ((ColorDrawable) view.getBackground()).getColor() == 0x44ffffff ? " (on)" : " (off)";
		return text;
	}
}
