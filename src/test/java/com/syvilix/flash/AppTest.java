/*
 * Base for the Robolectric tests: it resets the app's statics before each test and gives helpers
 * that feed broadcasts, drain the main looper, inspect started services and open dialogs. The LED
 * is observed by reading FlashRingCamera's private camera field by reflection, so ledOn and
 * released see exactly what the blinks set. GCM traffic is simulated by catching the service
 * requests the app starts and by routing Google-services broadcasts into GCMIntentService.
 */
package com.syvilix.flash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps the app's classes, and so their statics, from one test to the next, as one
 * process would: each test starts with the settings unloaded and the LED free.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{

	protected Application app;

	@Before
	public void newProcess() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		RingSettings.settings = null;
		FlashRingCamera.RingMode = 0;
		// Drops any camera left open by the previous test, so the first turn-on opens a fresh one
		// and released() starts out true.
		cameraField().set(null, null);
	}

	protected SharedPreferences preferences()
	{
		// Mode 0 is MODE_PRIVATE; the tests write settings here before a launch and read back what
		// the screens save.
		return app.getSharedPreferences("Preference", 0);
	}

	protected void battery(int level)
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
		// Receivers run on the main looper, so idling delivers the level before the test goes on.
		idle();
	}

	protected void installGoogleServices()
	{
		PackageInfo googleServices = new PackageInfo();
		googleServices.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(googleServices);
	}

	/** Drains the started services and tells whether one was a request to Google services. */
	protected boolean requested(String action)
	{
		boolean found = false;
		// Keeps polling after a match so the queue ends empty and later calls see only new starts.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			found |= action.equals(started.getAction()) && "com.google.android.gsf".equals(started.getPackage());
		return found;
	}

	/** Sends what Google services would, through the app's GCM receiver to one GCMIntentService. */
	protected void deliver(Intent... intents)
	{
		GCMIntentService service = null;
		for (Intent intent : intents)
		{
			// Empties the queue first, so the service read below is the one this broadcast
			// started.
			requested("");
			app.sendBroadcast(intent.setPackage(app.getPackageName()));
			idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (service == null)
				service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
		}
	}

	/** Taps a row and returns the slider of the dialog that it opens. */
	protected static SeekBar slider(Activity activity, int row)
	{
		activity.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return find(dialog.getWindow().getDecorView(), SeekBar.class);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 5 ms for up to 10 seconds, running main-looper tasks each round so posted
		// steps can make progress.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	protected static boolean ledOn()
	{
		Camera camera = camera();
		return camera != null
				&& Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	protected static boolean released()
	{
		return FlashRingCamera.RingMode == 0 && camera() == null;
	}

	/**
	 * Runs the main thread's tasks one at a time until the blink hands the LED back, and counts the
	 * steps that lit it.
	 */
	protected static int litStepsUntilReleased() throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int lit = 0;
		boolean on = ledOn();
		// When the looper is idle a later step may still arrive from another thread, so it sleeps
		// rather than stops; only off-to-on transitions count, e.g. on, off, on, off gives 2.
		for (long end = System.currentTimeMillis() + 10000; !released();)
		{
			assertTrue("the blink never ended", System.currentTimeMillis() < end);
			if (looper.isIdle())
			{
				Thread.sleep(5);
				continue;
			}
			looper.runOneTask();
			if (ledOn() && !on)
				lit++;
			on = ledOn();
		}
		return lit;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View root, Class<T> type)
	{
		if (type.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Camera camera()
	{
		try
		{
			return (Camera) cameraField().get(null);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field cameraField()
	{
		try
		{
			Field field = FlashRingCamera.class.getDeclaredField("camera");
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}
}
