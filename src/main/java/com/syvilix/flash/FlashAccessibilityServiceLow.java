/*
 * Runs the same LED flashing as FlashAccessibilityService: events from apps enabled in the
 * preferences start a blink, unless battery, call state, screen state, weekday or time window
 * block it. On connect it first sets its own service info, limited to notification state changes,
 * then loads settings, builds the main-thread handler, registers the screen, call-state and
 * battery listeners, and restarts FlashOnCallService. StarFlashNotification interrupts any earlier
 * blink thread and starts one that posts on, off and release codes to the handler, sharing the
 * Times counter with StopFlash. onDestroy removes the screen receiver, call listener and battery
 * receiver.
 */
package com.syvilix.flash;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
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

public class FlashAccessibilityServiceLow extends AccessibilityService {

	static final String TAG = "AccessibilityService";
	private Thread thread;
	private Handler handler;
	/**
	 * Idle until SPhoneStateListener reports otherwise, so calls do not block events before the
	 * first report.
	 */
	private int Call_State = TelephonyManager.CALL_STATE_IDLE;
	private SPhoneStateListener myPhoneStateListener;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver ScreenReceiver;
	private DateInfo dateInfo;
	private IntentFilter Screenfilter;
	/**
	 * On and off steps per blink, twice the configured flash count; set in InitialSetting.
	 */
	private int NotificationFlashTimes = 0;
	private int Times = 0;
	/**
	 * Starts true, so with the screen-off-only setting at its default, no flash happens until a
	 * screen-off broadcast arrives.
	 */
	private boolean isScreenOn = true;
	private Intent intent;
	
	/**
	 * The no-argument Handler uses the looper of the thread that builds it, the main thread during
	 * onServiceConnected, so camera calls never run on the blink thread.
	 */
	private void InitialHandler() {
		handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 0 and 1 come from Times % 2 in the loop, and 2 follows the last step.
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
		// Each flash takes an on and an off step, so the default 3 becomes 6 steps. Read once per
		// connect.
		NotificationFlashTimes = RingSettings.settings.getInt(
				RingSettings.Setting_NotificationTimes, 3) * 2;

	}

	/**
	 * The filter holds only screen on and off, so receiverScreen can treat every non-on action as
	 * off.
	 */
	private void RegistrScreenReciver() {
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
	 * blink takes over. The loop counts with this same Times field.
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
		// Text parts are appended with no separator; no parts yield an empty string.
		for (CharSequence s : event.getText()) {
			sb.append(s);
		}
		return sb.toString();
	}

	// 取得事件所屬的類型
	private String getEventType(AccessibilityEvent event) {
		String string;
		// Seven types get their constant's name; all others return "default".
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
		// All three values are minutes since midnight: the defaults 00:00 and 23:59 become 0 and
		// 1439 and cover the full day, and the current time 08:15 becomes 495.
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
		// Monday is 1 and Sunday is 7, as GetWeek returns; an unset day counts as enabled.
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
		// Registers for call state only; onDestroy stops it with LISTEN_NONE on this same
		// listener.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(myPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	public void StarFlashNotification() {
		FlashRingCamera.RingMode = 3;
		// Times goes back to 0 here, so the new loop runs a full sequence.
		StopFlash();
		// With a limit of 6, messages go on, off, on, off, on, off, then release, so the LED
		// ends after an off step.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean alive = true;
				while (alive) {
					if (Times < NotificationFlashTimes) {
						Message m = new Message();
						m.what = Times % 2;
						handler.sendMessage(m);
						Times++;
						try {
							// The pause comes from settings on every step, 700 ms by default, so
							// it can change mid-blink.
							Thread.sleep(RingSettings.settings.getInt(
									RingSettings.Setting_NotificationSpeed, 700));
						} catch (Exception e) {
							alive = false;
						}
					} else {
						// Sent after the final off step and its pause, only when the loop ran to
						// its count.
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
		// Below the BatteryLife2 threshold, default 15, the event is only logged; at 12 no flash
		// happens. Before the first battery broadcast the level reads 0, which also lands here.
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
			// active or CallOff is false, the screen is off or OnlyScreenOff is false, and today
			// and the current minute are inside the configured days and window.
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
		// Undoes the registrations made in onServiceConnected, apart from the service started
		// there.
		UnRegistrScreenReciver();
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
		// 只監聽通知狀態變化
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();

		// Restricts delivered events to notification state changes, so onAccessibilityEvent sees
		// no view or window events.
		info
				.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

		// 反應時間
		info.notificationTimeout = 100;

		// Declares haptic as the feedback type; the service itself only drives the LED.
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;

		// Applied before the listeners are registered, so the event filter holds from the first
		// event.
		setServiceInfo(info);

		InitialSetting();
		InitialHandler();
		RegistrScreenReciver();
		registerphonestateReceiver();
		BatteryController.RegisterBattery(getApplicationContext());
		// Created before any event can reach isTodayWork or isOnWorkingTime through the later
		// checks.
		dateInfo = new DateInfo();
		// Here the intent is built after setup, then FlashOnCallService is stopped and started
		// again, restarting it on every connect.
		intent = new Intent(getApplicationContext(), FlashOnCallService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		StopService();
		StarService();
	}

	public class SPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Records only idle, off-hook and ringing; other values leave Call_State as it was.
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
			// Everything but screen on, which given the filter is only screen off, sets isScreenOn
			// to false.
			if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = false;
			} else {
				isScreenOn = true;
			}
		}
	}

}
