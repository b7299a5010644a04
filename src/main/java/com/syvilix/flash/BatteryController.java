/*
 * Registers a BatterytInfo receiver for battery-change broadcasts and unregisters it later,
 * keeping it in a static field so the unregister call gets the same instance.
 */
package com.syvilix.flash;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BatteryController {

	private static BatterytInfo batterytInfo = null;

	public static void RegisterBattery(Context context) {
		try {
			// Each call replaces the stored receiver, so unregistering reaches only the latest
			// one.
			batterytInfo = new BatterytInfo();
			IntentFilter batteryfilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batterytInfo, batteryfilter);
		} catch (Exception e) {
			Log.i("BatteryController", "\ufffd]\ufffd\ufffd\u02a7\ufffd\ufffd");
		}

	}

	public static void UnRegisterBattery(Context context) {
		try {
			context.unregisterReceiver(batterytInfo);
		} catch (Exception e) {
			Log.i("BatteryController", "\ufffd\ufffd\ufffd\ufffd]\ufffd\ufffd\u02a7\ufffd\ufffd");
		}

	}

}
