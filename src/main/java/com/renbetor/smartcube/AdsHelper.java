package com.renbetor.smartcube;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob banners and the interstitial (splash) ad for UnityAddon. The Tag Manager container's
 * switches turn each kind on ("true") or off.
 */
public class AdsHelper {
	private boolean mBannersOn = false;
	private boolean mInterstitialOn = false;
	private AdView mBannerAdView = null;
	private InterstitialAd mInterstitialAd = null;

	/**
	 * Each call names the activity it runs on, so neither argument is kept.
	 */
	public AdsHelper(Activity pActivity, UnityAddon pUnityAddon) {
	}

	public void initializeBanners(String pSwitch) {
		mBannersOn = Boolean.parseBoolean(pSwitch);
	}

	public void initializeInterstitial(String pSwitch) {
		mInterstitialOn = Boolean.parseBoolean(pSwitch);
	}

	/**
	 * A new banner, loading; null when banners are off or there is no ad unit id.
	 */
	public View getBannerAds(Activity pActivity, String pAdUnitId) {
		if (!mBannersOn || TextUtils.isEmpty(pAdUnitId)) {
			return null;
		}

		mBannerAdView = new AdView(pActivity);
		mBannerAdView.setAdSize(AdSize.BANNER);
		mBannerAdView.setAdUnitId(pAdUnitId);
		mBannerAdView.loadAd(new AdRequest.Builder().build());
		return mBannerAdView;
	}

	public void DestoryBannerAd(View pBannerAdView) {
		if (pBannerAdView instanceof AdView) {
			((AdView) pBannerAdView).destroy();
		}
		if (pBannerAdView == mBannerAdView) {
			mBannerAdView = null;
		}
	}

	public void InitSplashAd(Activity pActivity, String pAdUnitId) {
		if (!mInterstitialOn || TextUtils.isEmpty(pAdUnitId)) {
			return;
		}

		mInterstitialAd = new InterstitialAd(pActivity);
		mInterstitialAd.setAdUnitId(pAdUnitId);
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows the interstitial only once it has loaded.
	 */
	public void ShowSplashAd(Activity pActivity) {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	public void FinializeAdResources(Activity pActivity) {
		if (mBannerAdView != null) {
			DestoryBannerAd(mBannerAdView);
		}
		mInterstitialAd = null;
	}
}
