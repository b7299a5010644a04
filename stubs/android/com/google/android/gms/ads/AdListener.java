/*
 * Stand-in for the ad SDK's AdListener: the app's listeners are never called, as no ad loads here.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{

	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}
}
