// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener (ad service, not rebuilt).
package com.facebook.ads;

public interface InterstitialAdListener {

	void onAdLoaded(Ad ad);

	void onError(Ad ad, AdError error);

	void onAdClicked(Ad ad);

	void onInterstitialDismissed(Ad ad);

	void onInterstitialDisplayed(Ad ad);

	void onLoggingImpression(Ad ad);
}
