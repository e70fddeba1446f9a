/*
 * Shows an AdMob banner only after an ad has loaded or opened, and hides it when the ad closes,
 * fails to load or ads are disabled. The disabled flag is static, so a call to setAdsHidden on one
 * listener affects every instance, including whether a later constructor requests an ad at all.
 */
package com.ralderix.appuninstaller.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBannerListener extends AdListener {
	/**
	 * Shared by all instances and read by the constructor and by the loaded and opened callbacks.
	 */
	private static boolean adsDisabled;
	private Context context;
	private AdView adView;

	public AdBannerListener(Context context, AdView adView) {
		this.context = context;
		this.adView = adView;
		if (!adsDisabled)
			this.adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").addTestDevice("YOUR_TEST_DEVICE_ID_3").addTestDevice("YOUR_TEST_DEVICE_ID_4").addTestDevice("YOUR_TEST_DEVICE_ID_5").build());
		// The banner starts hidden; onAdLoaded shows it once content arrives, unless ads were
		// disabled in the meantime.
		this.adView.setVisibility(View.GONE);
	}

	@Override
	public void onAdClosed() {
		adView.setVisibility(View.GONE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		adView.setVisibility(View.GONE);
	}

	@Override
	public void onAdLeftApplication() {
	}

	@Override
	public void onAdLoaded() {
		if (!adsDisabled)
			adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdOpened() {
		if (!adsDisabled)
			adView.setVisibility(View.VISIBLE);
	}

	public void setAdsHidden(boolean hidden) {
		AdBannerListener.adsDisabled = hidden;
		if (AdBannerListener.adsDisabled && adView != null)
			adView.setVisibility(View.GONE);
		else
			adView.setVisibility(View.VISIBLE);
	}
}
