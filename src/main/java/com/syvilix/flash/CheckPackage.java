/*
 * Reports whether a package is installed: looking up its package info succeeds, or
 * NameNotFoundException means it is absent.
 */
package com.syvilix.flash;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckPackage
{

	public boolean isInstall(String packageName, Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
