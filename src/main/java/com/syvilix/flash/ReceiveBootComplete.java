/*
 * Starts FlashOnCallService after the device boots, unless all four ringer-mode and SMS flags in
 * the "Preference" store are off.
 */
package com.syvilix.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiveBootComplete extends BroadcastReceiver {

    private String Setting_Normal = "Setting_Normal";
    private String Setting_SMS = "Setting_SMS";
    private String Setting_Silent = "Setting_Silent";
    private String Setting_Vibrate = "Setting_Vibrate";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean Start = true;

        SharedPreferences settings = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        
        // Each flag defaults to true, so with nothing stored the service starts; it stays off only
        // when all four are stored as false.
        if(settings.getBoolean(Setting_Normal,true) || settings.getBoolean(Setting_Vibrate,true) ||
           settings.getBoolean(Setting_Silent,true) || settings.getBoolean(Setting_SMS,true))
        	Start=true;
        else
        	Start=false;
        
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && Start) {

            Intent i = new Intent(context, FlashOnCallService.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(i);
        }

    }
}
