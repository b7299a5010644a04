/*
 * Flashes the camera LED when a call rings or an SMS arrives, but only within the user's chosen
 * days, time window, ringer modes and battery floor, all read from the shared "Preference" store.
 * onCreate reads the blink counts, registers an SMS receiver, a call-state listener and a battery
 * monitor, and builds two main-thread handlers. A start method spawns a background thread that
 * counts the shared Times field up to a limit, posting on and off messages to a handler that
 * drives FlashRingCamera, and then a release message. Only one blink thread is tracked at a time;
 * StopFlash, ReleaseThread or an optional accelerometer shake ends it.
 */
package com.syvilix.flash;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class FlashOnCallService extends Service
{

	private SensorManager sensorManager;
	private SensorListener sensorListener;
	private int CallFlashTimes = 0;
	private int PhoneMode = 0;
	private SmsReceiver smsReceiver;
	private int SMSFlashTimes = 0;
	private Thread thread;
	private int Times = 0;
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private MyPhoneStateListener myPhoneStateListener;
	private DateInfo dateInfo;
	private Handler Callhandler, SMShandler;
	private BatterytInfo batterytInfo;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		// The preferences must be open before InitialSetting and the receivers read them; another
		// part of the app may already have opened them.
		if (RingSettings.settings == null)
			RingSettings.settings = getSharedPreferences("Preference", MODE_PRIVATE);
		dateInfo = new DateInfo();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		InitialSetting();
		InitialSMSReceiver();
		InitialHandler();
		registerphonestateReceiver();
		RegisterBattery();
		super.onCreate();
	}

	private void InitialHandler()
	{
		// A no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread in onCreate, so every camera call runs there and not on the blink thread. Message
		// what 0 turns the LED on, 1 turns it off and 2 releases the camera; the argument 1 marks
		// call mode.
		Callhandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					FlashRingCamera.turnLEDOn(1);
					break;
				case 1:
					FlashRingCamera.turnLEDOff(1);
					break;
				case 2:
					FlashRingCamera.ReleaseCamera(1);
					break;
				}
			}
		};

		// Uses the same message codes as Callhandler, with mode 2 for SMS blinks.
		SMShandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					FlashRingCamera.turnLEDOn(2);
					break;
				case 1:
					FlashRingCamera.turnLEDOff(2);
					break;
				case 2:
					FlashRingCamera.ReleaseCamera(2);
					break;
				}
			}
		};
	}

	private void InitialSMSReceiver()
	{
		smsReceiver = new SmsReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Priority 1000 asks to be among the first receivers of the ordered SMS broadcast.
		intentFilter.setPriority(1000);
		registerReceiver(smsReceiver, intentFilter);
	}

	private void InitialSetting()
	{
		// Counts are doubled because each flash is an on message plus an off message. The SMS
		// default of 3 gives 6, and the loop runs for Times 0..5: six messages ending on "off",
		// then release.
		SMSFlashTimes = 2 * RingSettings.settings.getInt(
				RingSettings.Setting_SMSTimes, 3);
		// Counts are read once here, so a changed setting takes effect only when the service is
		// created again.
		CallFlashTimes = 2 * RingSettings.settings.getInt(
				RingSettings.Setting_CallTimes, 20);
		// A stored call count of 20, which is also the default, becomes 1000 messages: 500 blinks,
		// about 700 seconds at the default 700 ms speed, so in practice the blink runs until the
		// call is answered, ends or is shaken off.
		if (CallFlashTimes == 40)
			CallFlashTimes = 1000;
	}

	@Override
	public void onDestroy()
	{
		StopFlash();
		// The stopped blink thread ends without releasing the camera.
		Callhandler.sendEmptyMessage(2);
		SMShandler.sendEmptyMessage(2);
		// The receiver, call listener and battery monitor are removed so that none of them fires
		// into a destroyed service.
		unregisterReceiver(smsReceiver);
		telephonyManager.listen(myPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		BatteryController.UnRegisterBattery(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	private void OnCalling()
	{
		// PhoneMode must already hold the current ringer mode; the listener's isModeEnable call
		// refreshes it just before this runs. Any other mode starts nothing.
		switch (PhoneMode)
		{
		case AudioManager.RINGER_MODE_VIBRATE:
			if (RingSettings.settings.getBoolean(RingSettings.Setting_Vibrate,
					true))
			{
				StarFlash();
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (RingSettings.settings
					.getBoolean(RingSettings.Setting_Normal, true))
			{
				StarFlash();
			}
			break;
		case AudioManager.RINGER_MODE_SILENT:
			if (RingSettings.settings
					.getBoolean(RingSettings.Setting_Silent, true))
			{
				StarFlash();
			}
			break;
		}
	}

	class SmsReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Below the stored battery level, default 15, the SMS is only logged and no blink
			// starts.
			if (BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(
					RingSettings.Setting_BatteryLife, 15))
			{
				Log.i("MyPhoneStateListener", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}
			else if (isTodayWork() && isOnWorkingTime()
					&& RingSettings.settings.getBoolean(
							RingSettings.Setting_SMS, true))
			{
				// With shake enabled, the accelerometer listener is registered before the blink
				// starts, so a shake can stop it.
				if (RingSettings.settings.getBoolean(
						RingSettings.Setting_Shake, false))
					RegistersensorManager();
				StarFlashSMS();
			}
		}
	}

	public class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String phoneNumber)
		{
			// The ringer mode and the battery gate only the start of a blink.
			if (isModeEnable() || state != TelephonyManager.CALL_STATE_RINGING)
			{
				if (state == TelephonyManager.CALL_STATE_RINGING
						&& BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(
						RingSettings.Setting_BatteryLife, 15))
				{
					Log.i("FlashonCallService", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
				else
				{
					switch (state)
					{
					// IDLE and OFFHOOK both end whichever blink thread is tracked, call or SMS,
					// through ReleaseThread.
					case TelephonyManager.CALL_STATE_IDLE:
						FlashRingCamera.turnLEDOff(2);
						Callhandler.sendEmptyMessage(2);
						ReleaseThread();
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						FlashRingCamera.turnLEDOff(2);
						Callhandler.sendEmptyMessage(2);
						ReleaseThread();
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						// A blink that is already running, such as an SMS one, keeps a new ring
						// from starting another.
						if (isTodayWork() && isOnWorkingTime()
								&& !(thread != null && thread.isAlive()))
						{
							if (RingSettings.settings.getBoolean(
									RingSettings.Setting_Shake, false))
								RegistersensorManager();
							OnCalling();
						}
						break;
					}
				}
			}
		}
	}

	private void ReleaseThread()
	{
		// Pushing Times above the 1000 call limit makes the loop take its release branch on the
		// next pass, also when the interrupt wakes it from its sleep.
		Times = 10000;
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		if (RingSettings.settings
				.getBoolean(RingSettings.Setting_Shake, false))
			UnRegistersensorManager();
	}

	/**
	 * The mode is set before StopFlash ends any earlier blink; StopFlash resets Times to 0, so the
	 * new thread counts from the start.
	 */
	public void StarFlashSMS()
	{
		FlashRingCamera.RingMode = 2;
		StopFlash();
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean use = true;
				while (use)
				{
					if (Times < SMSFlashTimes)
					{
						// An even Times sends 0 (on) and an odd one sends 1 (off); the sleep
						// length is read from settings again on each pass.
						SMShandler.sendEmptyMessage(Times % 2);
						Times++;
						try
						{
							Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700));
						}
						catch (Exception e)
						{
							// After StopFlash a new blink owns the LED, so this one ends here. After
							// ReleaseThread, Times is past the limit and the loop releases the camera.
							use = Times > SMSFlashTimes;
						}
					}
					else
					{
						SMShandler.sendEmptyMessage(2);
						use = false;
					}
				}
			}
		});
		thread.start();
	}

	private void StarFlash()
	{
		FlashRingCamera.RingMode = 1;
		StopFlash();
		// Runs the same loop as StarFlashSMS, but against CallFlashTimes and through Callhandler.
		// With the default limit of 1000, Times runs 0..999 before the release message.
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean use = true;
				while (use)
				{
					if (Times < CallFlashTimes)
					{
						Callhandler.sendEmptyMessage(Times % 2);
						Times++;
						try
						{
							Thread.sleep(RingSettings.settings.getInt(RingSettings.Setting_Speed, 700));
						}
						catch (Exception e)
						{
							use = Times > CallFlashTimes;
						}
					}
					else
					{
						Callhandler.sendEmptyMessage(2);
						use = false;
					}
				}
			}
		});
		thread.start();
	}

	private void StopFlash()
	{
		// Must run before a new thread is assigned, since it interrupts and forgets whatever
		// thread the field holds.
		Times = 0;
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}

	private void RegistersensorManager()
	{
		// One listener at a time, so that ReleaseThread can unregister it.
		UnRegistersensorManager();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorListener = new SensorListener();
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void UnRegistersensorManager()
	{
		// Does nothing until the first registration has set both fields.
		if (sensorManager != null && sensorListener != null)
			sensorManager.unregisterListener(sensorListener);
	}

	private class SensorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				float[] values = event.values;
				// A reading beyond 18 m/s² on any axis counts as a shake. Gravity alone is about
				// 9.8, so a phone at rest never passes; values (2, 19, 9) do. A shake turns off
				// the LED in both modes, and both handlers get a release message.
				if (!(Math.abs(values[0]) <= 18 && Math.abs(values[1]) <= 18 && Math
						.abs(values[2]) <= 18))
				{
					FlashRingCamera.turnLEDOff(2);
					FlashRingCamera.turnLEDOff(1);
					Callhandler.sendEmptyMessage(2);
					SMShandler.sendEmptyMessage(2);
					ReleaseThread();
				}
			}
		}
	}

	private void RegisterBattery()
	{
		BatteryController.RegisterBattery(getApplicationContext());
	}

	private void GetMode()
	{
		// Stores the mode in PhoneMode for OnCalling, which reads it after isModeEnable has run.
		PhoneMode = audioManager.getRingerMode();
	}

	private void registerphonestateReceiver()
	{
		myPhoneStateListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(myPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	private boolean isOnWorkingTime()
	{
		// Compares the current time with the stored start and end times, each turned into minutes
		// by DateInfo; when nothing is stored, the window is 00:00 to 23:59.
		return dateInfo.isBetween2Time(
				dateInfo.GetTotalMinFromString(dateInfo.GetTime()),
				dateInfo.GetTotalMinFromString(RingSettings.settings
						.getString(RingSettings.Setting_STime, "00:00")),
				dateInfo.GetTotalMinFromString(RingSettings.settings.getString(
						RingSettings.Setting_ETime, "23:59")));
	}

	private boolean isTodayWork()
	{
		boolean Workable = true;
		// GetWeek values 1 to 7 map to the Monday through Sunday keys. Each day defaults to
		// enabled, and any other value leaves Workable true.
		switch (dateInfo.GetWeek())
		{
		case 1:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_MON, Workable);
			break;
		case 2:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_TUE, Workable);
			break;
		case 3:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_WED, Workable);
			break;
		case 4:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_THU, Workable);
			break;
		case 5:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_FRI, Workable);
			break;
		case 6:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_SAT, Workable);
			break;
		case 7:
			Workable = RingSettings.settings.getBoolean(
					RingSettings.Setting_SUN, Workable);
			break;
		}
		return Workable;
	}

	private boolean isModeEnable()
	{
		boolean value = false;
		// Refreshes PhoneMode first; a mode outside the three cases returns false.
		GetMode();
		switch (PhoneMode)
		{
		case AudioManager.RINGER_MODE_VIBRATE:
			value = RingSettings.settings.getBoolean(
					RingSettings.Setting_Vibrate, true);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			value = RingSettings.settings.getBoolean(
					RingSettings.Setting_Normal, true);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			value = RingSettings.settings.getBoolean(
					RingSettings.Setting_Silent, true);
			break;
		}
		return value;
	}
}
