/*
 * Handles Google Cloud Messaging callbacks: registration IDs go to ServerUtilities, and each
 * pushed message opens a Play Store page, a browser page or the app's main screen. onMessage reads
 * the extras type, direct, sound, alert and content. When direct is "1" the target launches at
 * once; any other value posts a notification whose tap launches the same target. When the screen
 * is locked, a direct launch waits for a one-shot ACTION_USER_PRESENT receiver. The static NUM
 * counter gives each notification its own id across service instances.
 */
package com.syvilix.flash;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
 
	private static final String TAG = "GCMIntentService";
	
	/**
	 * Holds the next notification id; on reaching 100000 it wraps to 0, so ids repeat only after
	 * that many notifications.
	 */
	private static int NUM = 0;
	private BroadcastReceiver br;
	/**
	 * Names the browser target; it is reset to the stock browser for each browser message and read
	 * again by the deferred unlock receiver.
	 */
	private String browserPackage;
	private String browserActivity;
	
    public GCMIntentService() {
        // Passed to the base class as the sender ID used for registration.
        super(CommonUtilities.SENDER_ID);
    }

    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        ServerUtilities.register(context, registrationId);
    }

    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");        
        // The server is told only if GCMRegistrar records that the device was registered there;
        // otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    protected void onMessage(Context context, Intent intent) {    	
    		Bundle bundle = intent.getExtras();
            // Each of type, direct and sound must be present whenever its branch reads it, because
            // equals is called on the extra itself. An unknown type does nothing.
            String direct =(String)bundle.get("direct");
            String sound =(String)bundle.get("sound");
            String title =(String)bundle.get("alert");
            final String content =(String)bundle.get("content");
            String type = (String)bundle.get("type");
            final Context ct = context;
            
    		if (type.equals("market")){
    			if(direct.equals("1")){
    				//直接開click to see more
    				System.out.println("I get Push!");
    				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    				// While the keyguard is up, the page opens only after the user unlocks: the
    				// receiver fires once on ACTION_USER_PRESENT, launches, and unregisters
    				// itself. content and ct are final so that the anonymous receiver can use them
    				// later.
    				if (km.inKeyguardRestrictedInputMode()) {
    					System.out.println("Receiver");
    					br= new BroadcastReceiver() {
    						@Override
    						public void onReceive(Context con, Intent intent) {
    							System.out.println("Open Now!");
    							Uri uri = Uri.parse(content);
    							Intent i = new Intent(Intent.ACTION_VIEW, uri);
    							// The intent names the Play Store activity class explicitly
    							// instead of letting the system pick a handler for the URI.
    							i.setClassName("com.android.vending","com.android.vending.AssetBrowserActivity");
    							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
    							// service or receiver context.
    							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							ct.startActivity(i);
    							ct.unregisterReceiver(this);
    						}
    					};
    					IntentFilter inf = new IntentFilter();
    					inf.addAction(Intent.ACTION_USER_PRESENT);
    					inf.setPriority(Integer.MAX_VALUE);
    					ct.registerReceiver(br, inf);
    				} else {
    					Uri uri = Uri.parse(content);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						i.setClassName("com.android.vending","com.android.vending.AssetBrowserActivity");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
    				}					
    			} else {
    				//Notification
    				NotificationManager notificationManager = 
                            (NotificationManager) 
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification(R.drawable.google_play, title, System.currentTimeMillis());
                    //自動消失
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                	//聲音
                    if(sound.equals("1")){
                    	notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                    // Tapping the notification sends this intent through the PendingIntent.
                    Uri uri = Uri.parse(content);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setClassName("com.android.vending","com.android.vending.AssetBrowserActivity");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(
                    		context, 0,i,0);
                    notification.setLatestEventInfo(context, title,
                            "Click to see more!", contentIntent);
                    // notify uses NUM and then increments it, so the notification with id 99999 is
                    // followed by one with id 0.
                    notificationManager.notify(NUM++, notification);
                    if(NUM == 100000)
                    	NUM = 0;
    			}
    		} else if (type.equals("browser")){
    			CheckPackage cp = new CheckPackage();
   			    // Starts from the stock browser. If CheckPackage reports it missing, the first
   			    // activity that resolves the VIEW intent for this URI is used instead; with no
   			    // match, the stock names stay.
   			    browserPackage = "com.android.browser";
	    		browserActivity = "com.android.browser.BrowserActivity";
    			if (direct.equals("1")){
    				Uri uri = Uri.parse(content);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					if (!cp.isInstall("com.android.browser", context)){
						PackageManager pm = getApplicationContext().getPackageManager();
			 			// MATCH_DEFAULT_ONLY keeps only activities that accept implicit launches
			 			// with the default category.
			 			List<ResolveInfo> activityList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );
			 			if (activityList.size() > 0){
			 				ActivityInfo ai = activityList.get(0).activityInfo;
			 				browserPackage = ai.packageName;
			 				browserActivity = ai.name;
			 			}
					}
    				System.out.println("I get Push!");
        			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        			if (km.inKeyguardRestrictedInputMode()) {
        				System.out.println("Receiver");
        				br= new BroadcastReceiver() {
        					@Override
        					public void onReceive(Context con, Intent intent) {
        						System.out.println("Open Now!");
        						Uri uri = Uri.parse(content);
        						Intent i = new Intent(Intent.ACTION_VIEW, uri);
        						// The fields are read when the unlock arrives, so a later browser
        						// message in between changes which browser opens.
        						i.setClassName(browserPackage,browserActivity);
        						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        						ct.startActivity(i);
        						ct.unregisterReceiver(this);
        					}
        				};
        				IntentFilter inf = new IntentFilter();
        				inf.addAction(Intent.ACTION_USER_PRESENT);
        				inf.setPriority(Integer.MAX_VALUE);
        				ct.registerReceiver(br, inf);
        			} else {
        				// When the screen is unlocked, the same URI intent is aimed at the chosen
        				// browser and started now.
        				i.setClassName(browserPackage,browserActivity);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				context.startActivity(i);
        			}
    			} else {
    				NotificationManager notificationManager = 
    	                    (NotificationManager) 
    	                    context.getSystemService(Context.NOTIFICATION_SERVICE);
    	            Notification notification = new Notification(R.drawable.google_play, title, System.currentTimeMillis());
    	            //自動消失
    	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	        	//聲音
    	            if(sound.equals("1")){
    	            	notification.defaults |= Notification.DEFAULT_SOUND;
    	            }
    	            Uri uri = Uri.parse(content);
    				Intent i = new Intent(Intent.ACTION_VIEW, uri);
    				if (!cp.isInstall("com.android.browser", context)){
						PackageManager pm = getApplicationContext().getPackageManager();
			 			List<ResolveInfo> activityList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );
			 			if (activityList.size() > 0){
			 				ActivityInfo ai = activityList.get(0).activityInfo;
			 				browserPackage = ai.packageName;
			 				browserActivity = ai.name;
			 			}
					}
    	            // Repeats the lookup of the direct path so the pending intent is fixed to a
    	            // browser before it is posted.
    	            i.setClassName(browserPackage,browserActivity);
    				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				PendingIntent contentIntent = PendingIntent.getActivity(
    	            		context, 0,i,0);
    	            notification.setLatestEventInfo(context, title,
    	                    "Click to see more!", contentIntent);
    	            notificationManager.notify(NUM++, notification);
    	            if(NUM == 100000)
    	            	NUM = 0;
    			}
    		} else if(type.equals("message")){
    			// Message pushes lead to MainActivity; the direct path opens it at once, without
    			// waiting for an unlock.
    			if(direct.equals("1")){
    				Intent i = new Intent(context,MainActivity.class);
    				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
    			} else {
    				NotificationManager notificationManager = 
    	                    (NotificationManager) 
    	                    context.getSystemService(Context.NOTIFICATION_SERVICE);
    	            Notification notification = new Notification(R.drawable.google_play, title, System.currentTimeMillis());
    	            //自動消失
    	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	        	//聲音
    	            if(sound.equals("1")){
    	            	notification.defaults |= Notification.DEFAULT_SOUND;
    	            }
    	            Intent i = new Intent(context,MainActivity.class);
    				PendingIntent contentIntent = PendingIntent.getActivity(
    	            		context, 0,i,0);
    	            // Unlike the other notifications, this one uses the pushed content as its body
    	            // text.
    	            notification.setLatestEventInfo(context, title,
    	                    content, contentIntent);
    	            notificationManager.notify(NUM++, notification);
    	            if(NUM == 100000)
    	            	NUM = 0;
    			}
    		}
    }


    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // The base class's return value decides whether registration is retried.
        return super.onRecoverableError(context, errorId);
    }
}
