/*
 * Stand-in for the ad SDK's InterstitialAd: no ad network is reachable here, so no ad is ever
 * loaded and isLoaded() stays false. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{

	public InterstitialAd(Context context)
	{
	}

	/**
	 * Ignored here, while the SDK keeps the id for loadAd.
	 */
	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
