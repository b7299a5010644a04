/*
 * Drives the LED in torch mode: the first turn-on by the owning mode opens the camera and starts
 * its preview, later on and off steps only switch the flash mode, and release closes the camera
 * and frees ownership.
 */
package com.syvilix.flash;

import android.hardware.Camera;

/**
 * The phone's camera LED, shared by every blink. RingMode names the blink that owns it: 0 none, 1
 * call, 2 SMS, 3 notification, 4 the speed sample. A call made for another mode than the owner's
 * leaves the LED alone.
 */
public class FlashRingCamera
{

	public static int RingMode = 0;

	private static Camera camera = null;

	public static void turnLEDOn(int mode)
	{
		if (mode != RingMode)
			return;
		if (camera == null)
		{
			camera = Camera.open();
			camera.startPreview();
		}
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public static void turnLEDOff(int mode)
	{
		// Off keeps the camera open, so the blink's next on step changes only parameters; with no
		// camera open there is nothing to switch off.
		if (mode == RingMode && camera != null)
			setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Frees the camera for other apps and hands the LED back, so that the next blink may start.
	 */
	public static void ReleaseCamera(int mode)
	{
		if (mode != RingMode)
			return;
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
		RingMode = 0;
	}

	private static void setFlashMode(String flashMode)
	{
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(flashMode);
		camera.setParameters(parameters);
	}
}
