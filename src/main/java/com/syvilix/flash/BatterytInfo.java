/*
 * Keeps the level extra of each received broadcast in a static field, read as 0 before any arrives
 * or when the extra is missing.
 */
package com.syvilix.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatterytInfo extends BroadcastReceiver {

	private static int Battery_Life = 0;

	public static int getBattery_Life() {
		return Battery_Life;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Battery_Life = intent.getIntExtra("level", 0);

	}

}
