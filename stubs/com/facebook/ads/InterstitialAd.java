// Stand-in for the Facebook Audience Network SDK's InterstitialAd (ad service, not rebuilt): it never loads an
// ad, so isAdLoaded() stays false and no ad is shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void show() {
	}
}
