/*
 * Holds a static list of activities that callers add and remove, which finishProgram uses to close
 * the app.
 */
package com.syvilix.flash;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStackControlUtil
{

	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void add(Activity activity)
	{
		activityList.add(activity);
	}

	public static void finishProgram()
	{
		Iterator<Activity> iterator = activityList.iterator();
		// Only the first listed activity is finished; the process is killed only when the list is
		// empty.
		if (iterator.hasNext())
		{
			iterator.next().finish();
		} else
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public static void remove(Activity activity)
	{
		activityList.remove(activity);
	}
}
