/*
 * Connects a Unity game to Android services: banner and interstitial ads through AdsHelper, a
 * Google Tag Manager container that supplies the ad unit ids, Google Analytics hits, a rate prompt
 * and Play Store links. The constructor starts the tracker and asks for the container. When the
 * container arrives, its callback stores it and calls initAds, which sets up the ads and loads a
 * banner. The banner methods share one RelativeLayout and post their view work to the UI thread.
 * The ad code needs the container to be loaded before it runs.
 */
package com.renbetor.smartcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class UnityAddon implements Constants {
	/**
	 * Created on the first call to getUnityAddonInstance and returned by every later call.
	 */
	private static UnityAddon mAddonInstance;
	/**
	 * Field initializers run before the constructor body, so this is the first getActivity call,
	 * and it fills mActivity by reflection.
	 */
	private AdsHelper mAdsHelper = new AdsHelper(getActivity(), this);
	public Activity mActivity;
	private MyPreferences mPreferences;

	/**
	 * Reused for every load. prepAdLayout detaches and empties it before each new banner.
	 */
	private RelativeLayout mAdLayout = null;
	private Tracker mTracker;
	/**
	 * Stays null until the Tag Manager callback reports success. Every ad unit id is read from
	 * this container.
	 */
	private ContainerHolder mContainerHolder;

	public static UnityAddon getUnityAddonInstance() {
		if (mAddonInstance == null) {
			mAddonInstance = new UnityAddon();
		}
		return mAddonInstance;
	}

	public UnityAddon() {
		this.initTracker();
		this.initializeGTMContainer();
		mPreferences = new MyPreferences(getActivity());
	}

	public void finalize() {
		mAdsHelper.FinializeAdResources(getActivity());
	}

	/**
	 * Returns the cached activity once set. If the reflective read fails, the error is logged and
	 * the result is whatever mActivity holds, which is null if no read has succeeded.
	 */
	private Activity getActivity() {
		try {
			if (mActivity != null) {
				return mActivity;
			}
			// Unity's current activity is read by reflection
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Field fild = classtype.getField("currentActivity");

			mActivity = (Activity) fild.get(classtype);
		} catch (Exception e) {
			Log.e("UnityAddon", "error getting Unity activity: " + e.toString());
		}
		return mActivity;
	}

	private float getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Codes 0 to 6 run top row left to right, then centre, then bottom row. For example, 5 gives
	 * bottom and horizontal centre. Any other code leaves gravity 0, which RelativeLayout treats
	 * as top-start.
	 */
	private void prepAdLayout(int pAlignment) {
		if (mAdLayout == null) {
			mAdLayout = new RelativeLayout(getActivity());
		} else {
			// addContentView places the layout under the window's content frame, so the parent is
			// cast to FrameLayout. Removing it first lets loadBanner add it to the window again.
			FrameLayout parentView = (FrameLayout) mAdLayout.getParent();
			if (parentView != null) {
				parentView.removeView(mAdLayout);
			}

			if (mAdLayout.getChildCount() > 0) {
				mAdLayout.removeAllViews();
			}
		}

		int gravity = 0;

		switch (pAlignment) {
			case 0:
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case 1:
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case 2:
				gravity = Gravity.TOP | Gravity.RIGHT;
				break;
			case 3:
				gravity = Gravity.CENTER;
				break;
			case 4:
				gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case 5:
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			case 6:
				gravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
		}

		mAdLayout.setGravity(gravity);
	}

	/**
	 * Runs from the container callback. It reads the "overseaad" and "overseasplash" keys and then
	 * loads a banner at alignment 0, top-left.
	 */
	public void initAds() {

		mAdsHelper.initializeBanners(mContainerHolder.getContainer().getString("overseaad"));
		mAdsHelper.initializeInterstitial(mContainerHolder.getContainer().getString("overseasplash"));

		loadBanner(0);
	}

	/**
	 * If the container is missing or the key lookup throws, an empty id is passed on to
	 * getBannerAds.
	 */
	public void loadBanner(final int pAlignment) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				prepAdLayout(pAlignment);

				String strAdmobBannerID = "";
				try {
					strAdmobBannerID = mContainerHolder.getContainer().getString("admobbannerkey");
				} catch (Exception e) {
				}

				View adview = mAdsHelper.getBannerAds(getActivity(), strAdmobBannerID);

				if (null != adview) {
					mAdLayout.addView(adview);
					// The layout covers the window, and its gravity positions the banner.
					getActivity().getWindow().addContentView(mAdLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					printLog("Adview is loaded succesfully!");
				} else {
					printLog("Adview is NULL, banner ad load failed!");
				}
				// Hidden whether or not the load succeeded. Only showBanner makes it visible.
				mAdLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Only the first child is handed to AdsHelper, because loadBanner adds at most one view. The
	 * layout itself is kept for the next load.
	 */
	public void destroyBanner() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mAdLayout != null) {
					if (mAdLayout.getChildCount() > 0) {
						View bannerAdView = mAdLayout.getChildAt(0);
						if (bannerAdView != null) {
							mAdsHelper.DestoryBannerAd(bannerAdView);
						}
					}

					mAdLayout.removeAllViews();
					mAdLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showBanner() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// This already runs on the UI thread, so runOnUiThread inside loadBanner runs at
				// once. The layout is therefore built and set to GONE before the next line makes
				// it visible.
				if ((mAdLayout == null) || (mAdLayout.getChildCount() < 1)) {
					loadBanner(0);
				}

				mAdLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideBanner() {
		if (mAdLayout != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mAdLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	public void initSplashAd() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Until the container has loaded there is no interstitial id, so nothing is loaded.
				if (mContainerHolder != null) {
					mAdsHelper.InitSplashAd(getActivity(), mContainerHolder.getContainer().getString("admobinterstitialkey"));
				}
			}
		});
	}

	public void showSplashAd() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mAdsHelper.ShowSplashAd(getActivity());
			}
		});
	}

	/**
	 * Shown only while "ratepromptswitch" is true. "Never", or a market launch that succeeds,
	 * turns the switch off, while "Later" leaves it on. With pPercentage 30, the draws 0 to 29
	 * show the dialog, so about 30 calls in 100.
	 */
	public void RatePromptNote(final String pTitle, final String pMessage, final int pPercentage) {
		if (mPreferences.getBooleanPreference("ratepromptswitch")) {
			Random random = new Random();
			// nextInt(100) yields 0 to 99, so pPercentage 0 never shows the prompt, n shows it n
			// times in 100, and 100 or more shows it every time.
			int iRatePromptScale = random.nextInt(100);

			if (iRatePromptScale < pPercentage) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(pTitle);
				builder.setMessage(pMessage);
				AlertDialog aDialog = builder.create();
				// Each button sends its own label (ToRate, NeverRate or LaterRate) before it acts.
				aDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getResources().getString(R.string.dialog_button_rate),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendEventToAnalyst("StandardCatagory", "ButtonPressed", "ToRate", null);
							dialog.dismiss();
							OpenMarketToRate(getActivity());
						}
					});

				aDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getResources().getString(R.string.dialog_button_never),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendEventToAnalyst("StandardCatagory", "ButtonPressed", "NeverRate", null);
							dialog.dismiss();

							mPreferences.setPreference("ratepromptswitch", false);
						}
					});

				aDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getActivity().getResources().getString(R.string.dialog_button_later),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendEventToAnalyst("StandardCatagory", "ButtonPressed", "LaterRate", null);
							dialog.dismiss();
						}
					});

				aDialog.show();
			}
		}
	}

	private void OpenMarketToRate(Context pContext) {
		boolean bIsDone = OpenMarket(pContext);
		if (bIsDone && mPreferences != null) {
			mPreferences.setPreference("ratepromptswitch", false);
		}
	}

	private boolean OpenMarket(Context pContext) {
		try {
			String strMarketUri = "market://details?id=";
			Uri marketUri = Uri.parse(strMarketUri + pContext.getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			pContext.startActivity(marketIntent);

			return true;
		} catch (Exception e) {
			unityDisplayToast(pContext.getResources().getString(R.string.appmarket_openfailed));
		}

		return false;
	}

	public void initializeGTMContainer() {
		// loadContainerPreferNonDefault prefers a saved or network container over the bundled raw
		// default.
		PendingResult<ContainerHolder> pending = TagManager.getInstance(getActivity()).loadContainerPreferNonDefault("GTM-XXXXXX", R.raw.gtm_default_container);

		ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				// The callback waits at most 3000 ms. A timeout or any other failure returns here
				// without storing the holder, so the ads are never initialised.
				if (!containerHolder.getStatus().isSuccess()) {
					return;
				}

				mContainerHolder = containerHolder;
				// Asks for a newer container from the network. The current values stay in use
				// meanwhile.
				mContainerHolder.refresh();
				initAds();
			}
		};

		pending.setResultCallback(callback, 3000L, TimeUnit.MILLISECONDS);
	}

	void initTracker() {
		String trackingId = "UA-00000000-0";
		mTracker = GoogleAnalytics.getInstance(getActivity()).newTracker(trackingId);

		// Uncaught exceptions are reported, and hits carry the advertising id.
		mTracker.enableExceptionReporting(true);

		mTracker.enableAdvertisingIdCollection(true);
	}

	/**
	 * Category and action are required, and label and value are optional. The hit is dropped
	 * without notice when a required part or the tracker is missing.
	 */
	public void sendEventToAnalyst(String pCatagory, String pAction, String pLabel, Long pValue) {
		if (pCatagory != null && pAction != null && mTracker != null) {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
			builder.setCategory(pCatagory);
			builder.setAction(pAction);
			if (pLabel != null) {
				builder.setLabel(pLabel);
			}

			if (pValue != null) {
				builder.setValue(pValue);
			}

			mTracker.send(builder.build());
		}
	}

	public void sendExceptionToAnalyst(Context pContext, Throwable e) {
		if ((pContext == null) || (e == null)) {
			return;
		}

		try {
			// Reported as non-fatal. Any error while sending is swallowed.
			mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(e.toString()).setFatal(false).build());
		} catch (Exception e0) {
		}
	}

	public void sendCampaignSourceDataToAnalyst(Uri uri) {
		if (mTracker != null && uri != null) {
			// Campaign parameters are taken from the URI's query and attached to a screen view
			// hit.
			mTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(uri.toString()).build());
		}
	}

	public void gameStart() {
		sendEventToAnalyst("GamePlayCatagory", "GameStart", null, null);
	}

	public void gameFinished(boolean isWin) {
		if (isWin) {
			sendEventToAnalyst("GamePlayCatagory", "GameFinished", "Win", null);
			printLog("Win!");
		} else {
			sendEventToAnalyst("GamePlayCatagory", "GameFinished", "Lose", null);
			printLog("Lose!");
		}
	}

	/**
	 * The text goes through UnitySendMessage with empty object and method names.
	 */
	public void unityDisplayToast(String pToastString) {
		sendMsgToUnity("", "", pToastString);
	}

	private void sendMsgToUnity(String pUnityReceiveObj, String pUnityMethod, String pvalue) {
		UnityPlayer.UnitySendMessage(pUnityReceiveObj, pUnityMethod, pvalue);
	}

	/**
	 * Opens a market search for the publisher. On failure it sends the same toast text as
	 * OpenMarket.
	 */
	public void moreGames() {
		String marketpath = "market://search?q=pub:Example+Studio";
		Uri uri = Uri.parse(marketpath);

		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			getActivity().startActivity(it);
		} catch (Exception e) {
			unityDisplayToast(getActivity().getResources().getString(R.string.appmarket_openfailed));
		}
	}

	/**
	 * Verbose level, tag "UnityAddon".
	 */
	public static void printLog(String pLog) {
		Log.v("UnityAddon", pLog);
	}
}
