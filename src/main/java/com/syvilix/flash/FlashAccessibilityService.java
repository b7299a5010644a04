/*
 * Flashes the camera LED when an accessibility event comes from an app enabled in the shared
 * preferences, gated by battery level, call state, screen state, weekday and a daily time window.
 * onServiceConnected restarts FlashOnCallService, loads settings, builds the handler, and
 * registers the screen, call-state and battery listeners that keep isScreenOn, Call_State and the
 * battery level current. Each event that passes runs StarFlashNotification. That method interrupts
 * any running blink and starts a thread that only posts codes 0, 1 and 2, so the FlashRingCamera
 * calls run on the handler's thread. onDestroy unregisters the same listeners.
 */
package com.syvilix.flash;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class FlashAccessibilityService extends AccessibilityService {

	static final String TAG = "AccessibilityService";
	private Thread thread;
	private Handler handler;
	/**
	 * Starts idle, so events are not blocked by call state before the first report.
	 */
	private int Call_State = TelephonyManager.CALL_STATE_IDLE;
	private SPhoneStateListener myPhoneStateListener;
	private TelephonyManager telephonyManager;
	private Intent intent;
	private BroadcastReceiver ScreenReceiver;
	private DateInfo dateInfo;
	private IntentFilter Screenfilter;
	/**
	 * Number of LED steps per blink, where on and off each count as one; set once in
	 * InitialSetting.
	 */
	private int NotificationFlashTimes = 0;
	private int Times = 0;
	/**
	 * Assumed on until receiverScreen gets a broadcast, so with OnlyScreenOff at its default,
	 * events are held back until then.
	 */
	private boolean isScreenOn = true;

	/**
	 * Handler() binds to the looper of the calling thread, here the main thread in
	 * onServiceConnected, so camera calls posted from the blink thread run there.
	 */
	private void InitialHandler() {
		handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Codes match Times % 2 from the blink loop: even steps send 0 and odd steps send
				// 1; 2 is sent once the step count is reached.
				case 0:
					FlashRingCamera.turnLEDOn(3);
					break;

				case 1:
					FlashRingCamera.turnLEDOff(3);
					break;

				case 2:
					FlashRingCamera.ReleaseCamera(3);
					break;
				}

			}
		};
	}

	private void InitialSetting() {
		// 開啟偏好設定
		if (RingSettings.settings == null)
			RingSettings.settings = getSharedPreferences("Preference",
					MODE_PRIVATE);
		// Doubled because each flash is one on step and one off step, so the default 3 gives 6. It
		// is read only here, so a changed setting applies after the next connect.
		NotificationFlashTimes = RingSettings.settings.getInt(
				RingSettings.Setting_NotificationTimes, 3) * 2;

	}

	private void RegistrScreenReciver() {
		// Only screen on and off actions pass the filter, which receiverScreen relies on when it
		// reads any other action as off.
		Screenfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		Screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
		ScreenReceiver = new receiverScreen();
		registerReceiver(ScreenReceiver, Screenfilter);
	}

	private void StarService() {
		startService(intent);
	}

	/**
	 * An interrupt ends the running loop at its sleep, without releasing the camera, which the new
	 * blink takes over. Times is the same field the running loop counts with.
	 */
	private void StopFlash() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		Times = 0;
	}

	private void StopService() {
		stopService(intent);
	}

	private void UnRegistrScreenReciver() {
		unregisterReceiver(ScreenReceiver);
	}

	// 取得事件中所附加的說明
	private String getEventText(AccessibilityEvent event) {
		StringBuilder sb = new StringBuilder();
		// Joins the event's text parts with no separator; an empty list gives an empty string.
		for (CharSequence s : event.getText()) {
			sb.append(s);
		}
		return sb.toString();
	}

	// 取得事件所屬的類型
	private String getEventType(AccessibilityEvent event) {
		String string;
		// Names seven event types; every other type maps to "default".
		switch (event.getEventType()) {
		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
			string = "TYPE_NOTIFICATION_STATE_CHANGED";
			break;

		case AccessibilityEvent.TYPE_VIEW_CLICKED:
			string = "TYPE_VIEW_CLICKED";
			break;

		case AccessibilityEvent.TYPE_VIEW_FOCUSED:
			string = "TYPE_VIEW_FOCUSED";
			break;

		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
			string = "TYPE_VIEW_LONG_CLICKED";
			break;

		case AccessibilityEvent.TYPE_VIEW_SELECTED:
			string = "TYPE_VIEW_SELECTED";
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
			string = "TYPE_VIEW_TEXT_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			string = "TYPE_WINDOW_STATE_CHANGED";
			break;

		default:
			string = "default";
			break;
		}
		return string;
	}

	private boolean isOnWorkingTime() {
		// Compares minutes since midnight for now, start and end. The defaults 00:00 and 23:59
		// give 0 and 1439, the whole day; at 14:30, mid is 870.
		return dateInfo.isBetween2Time(
				dateInfo.GetTotalMinFromString(dateInfo.GetTime()),
				dateInfo.GetTotalMinFromString(RingSettings.settings.getString(
						RingSettings.Setting_STime, "00:00")),
				dateInfo.GetTotalMinFromString(RingSettings.settings.getString(
						RingSettings.Setting_ETime, "23:59")));
	}

	// 是否是設定的星期幾
	private boolean isTodayWork() {
		boolean result = true;
		// GetWeek gives 1 for Monday through 7 for Sunday, and each day maps to its own setting,
		// which defaults to enabled.
		switch (dateInfo.GetWeek()) {
		case 1:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_MON, true);
			break;

		case 2:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_TUE, true);
			break;

		case 3:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_WED, true);
			break;

		case 4:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_THU, true);
			break;

		case 5:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_FRI, true);
			break;

		case 6:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_SAT, true);
			break;

		case 7:
			result = RingSettings.settings.getBoolean(
					RingSettings.Setting_SUN, true);
			break;
		}
		return result;
	}

	// 註冊電話狀態監聽
	private void registerphonestateReceiver() {
		// 設定電話狀態監聽
		myPhoneStateListener = new SPhoneStateListener();
		// Only call state changes are listened for; onDestroy passes LISTEN_NONE with the same
		// listener to stop them.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(myPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	public void StarFlashNotification() {
		FlashRingCamera.RingMode = 3;
		// Resets Times to 0, so the new thread starts a full sequence.
		StopFlash();
		// With a limit of 6, Times runs from 0 to 5. This sends on, off, on, off, on, off, then
		// release.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean alive = true;
				while (alive) {
					System.out.println(Times + "@" + NotificationFlashTimes);
					if (Times < NotificationFlashTimes) {
						Message m = new Message();
						m.what = Times % 2;
						handler.sendMessage(m);
						Times++;
						try {
							// The pause is read from settings on each step, default 700 ms, so a
							// change takes effect during a running blink.
							Thread.sleep(RingSettings.settings.getInt(
									RingSettings.Setting_NotificationSpeed, 700));
						} catch (Exception e) {
							alive = false;
						}
					} else {
						// Release comes one pause after the last off step.
						handler.sendEmptyMessage(2);
						alive = false;
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// A level below the BatteryLife2 threshold, default 15, only logs; a level of 10 blocks
		// every flash. The level reads 0 until the first battery broadcast, so events take this
		// branch until then.
		if (BatterytInfo.getBattery_Life() < RingSettings.settings.getInt(
				RingSettings.Setting_BatteryLife2, 15)) {
			Log.i("FlashAccessibilityService", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		} else if (RingSettings.settings.getBoolean((String) event
				.getPackageName(), false)// 通知App
				&& !(Call_State != TelephonyManager.CALL_STATE_IDLE && RingSettings.settings
						.getBoolean(RingSettings.Setting_CallOff, true))// 來電時停止閃光
				&& !(isScreenOn && RingSettings.settings.getBoolean(
						RingSettings.Setting_OnlyScreenOff, true))
				&& isTodayWork() && isOnWorkingTime())// 是否是工作日
		{
			// Reached only when the event's package name is an enabled preference key, no call is
			// active or CallOff is false, the screen is off or OnlyScreenOff is false, and the
			// weekday and time window allow it.
			String eventTypeString = getEventType(event);
			String eventText = getEventText(event);
			CharSequence eventClassName = event.getClassName();

			String format = "onAccessibilityEvent: [type] %s [class] %s [package] %s "
					+ "[time] %s [text] %s";
			String eventPackageName = (String) event.getPackageName();
			long eventTime = event.getEventTime();
			String.format(format, eventTypeString,
					eventClassName, eventPackageName, eventTime, eventText);

			StarFlashNotification();
		}
	}

	@Override
	public void onDestroy() {
		UnRegistrScreenReciver();
		// Stops call-state callbacks for the listener registered in registerphonestateReceiver.
		telephonyManager.listen(myPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		BatteryController.UnRegisterBattery(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected void onServiceConnected() {

		intent = new Intent(getApplicationContext(), FlashOnCallService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Stopping before starting restarts FlashOnCallService each time this service connects.
		StopService();
		StarService();
		InitialSetting();
		InitialHandler();
		RegistrScreenReciver();
		registerphonestateReceiver();
		BatteryController.RegisterBattery(getApplicationContext());
		// isTodayWork and isOnWorkingTime read dateInfo, which exists only from this point on.
		dateInfo = new DateInfo();
	}

	public class SPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Copies the three known states; any other value leaves Call_State unchanged.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Call_State = TelephonyManager.CALL_STATE_IDLE;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Call_State = TelephonyManager.CALL_STATE_OFFHOOK;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Call_State = TelephonyManager.CALL_STATE_RINGING;
				break;
			}
		}
	}

	public class receiverScreen extends BroadcastReceiver {

		public void onReceive(final Context context, final Intent intent) {
			// Any action other than screen on marks the screen off.
			if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = false;
			} else {
				isScreenOn = true;
			}
		}
	}

}
