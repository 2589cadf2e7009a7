// Stand-in for the Google Mobile Ads SDK's AdListener (ad service, not rebuilt): nothing calls it, as no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
