/*
 * Tests the plug-in under Robolectric, with UnityHostExample standing in for the Unity host.
 * Before each test, the static singletons are cleared and the plug-in is started on a fresh
 * activity. The helpers then read the banner layout from the activity's content and the Analytics
 * hits from their local database. They also read the rate-prompt switch from preferences and click
 * dialog buttons. The tests cover banner placement and visibility, the splash ad, Analytics hits,
 * the rate prompt and the publisher's page.
 */
package com.renbetor.smartcube;

import static android.app.AlertDialog.*;
import static android.view.Gravity.*;
import static com.unity3d.player.UnityPlayer.currentActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAddonTest {
	private UnityAddon addon;

	@Before
	public void startInUnity() throws Exception {
		// Each keeps one instance a process, bound to the first test's application.
		for (Class<?> c : new Class<?>[] {UnityAddon.class, TagManager.class, Class.forName("com.google.android.gms.analytics.internal.zzf")}) {
			for (Field f : c.getDeclaredFields()) {
				// Only fields typed as their own class are cleared. Field.set with a null target
				// works only for static fields, so every such field in these classes must be
				// static.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// Returns once the container callback has put the banner layout on the content, or after
		// about ten seconds of polling.
		addon = UnityHostExample.startInUnity();
	}

	/**
	 * Looks only in the object's own class, so an inherited field throws NoSuchFieldException.
	 */
	private static Object field(Object pObject, String pName) throws Exception {
		Field f = pObject.getClass().getDeclaredField(pName);
		f.setAccessible(true);
		return f.get(pObject);
	}

	/**
	 * Fails unless the content holds exactly one child, the layout the plug-in added, so a second
	 * layout would be caught here.
	 */
	private static RelativeLayout adLayout() {
		ViewGroup content = currentActivity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		return (RelativeLayout) content.getChildAt(0);
	}

	/** The hits that Analytics has stored, in order, once there are pCount of them. */
	private static List<Uri> hits(int pCount) throws Exception {
		List<Uri> hits = new ArrayList<>();
		// Polls up to 100 times at 100 ms, about ten seconds, re-reading the whole table each
		// round. It may return fewer than pCount hits, and callers assert the size.
		for (int i = 0; i < 100 && hits.size() < pCount; i++) {
			UnityHostExample.idle(100);
			hits.clear();
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(currentActivity.getDatabasePath("google_analytics_v4.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = db.rawQuery("select hit_string from hits2 order by hit_id", null)) {
				while (c.moveToNext()) {
					// The "?" turns the stored hit string into a query, so "t=event&ec=c" becomes
					// "?t=event&ec=c" and getQueryParameter can read it.
					hits.add(Uri.parse("?" + c.getString(0)));
				}
			} catch (RuntimeException e) {
				// not created yet
			}
		}
		return hits;
	}

	private static String params(Uri pHit, String... pNames) {
		String values = "";
		for (String name : pNames) {
			// A parameter the hit lacks adds the word "null", as the GameStart hit expects for el
			// and ev.
			values += " " + pHit.getQueryParameter(name);
		}
		// Names t and ec build " event c", and trim drops the leading space to give "event c".
		return values.trim();
	}

	private static boolean rateSwitch() {
		// MyPreferences reads an unset switch as true, so this stays true until the plug-in stores
		// false.
		return new MyPreferences(currentActivity).getBooleanPreference("ratepromptswitch");
	}

	private AlertDialog ratePrompt() {
		// A percentage of 100 shows the dialog every time, as the percentage test relies on.
		addon.RatePromptNote("Enjoying it?", "Please rate us.", 100);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent click(AlertDialog pDialog, int pButton) throws Exception {
		pDialog.getButton(pButton).performClick();
		// Idling lets work posted by the click run before the next started intent is read. That
		// intent is null when nothing started.
		UnityHostExample.idle(0);
		return shadowOf(currentActivity).getNextStartedActivity();
	}

	@Test
	public void startGivesOneInstanceWithAHiddenBanner() {
		assertSame(addon, UnityAddon.getUnityAddonInstance());
		assertEquals(View.GONE, adLayout().getVisibility());
	}

	@Test
	public void analyticsHitsCarryOnlyWhatIsGiven() throws Exception {
		// The five calls missing a category, action, context, exception or URI add no hit. Only
		// the six complete calls below are stored, in this order.
		addon.sendEventToAnalyst(null, "a", "l", 1L);
		addon.sendEventToAnalyst("c", null, "l", 1L);
		addon.sendExceptionToAnalyst(null, new RuntimeException("no context"));
		addon.sendExceptionToAnalyst(currentActivity, null);
		addon.sendCampaignSourceDataToAnalyst(null);
		addon.sendEventToAnalyst("c", "a", "l", 5L);
		addon.gameStart();
		addon.gameFinished(true);
		addon.gameFinished(false);
		addon.sendExceptionToAnalyst(currentActivity, new IllegalStateException("boom"));
		addon.sendCampaignSourceDataToAnalyst(Uri.parse("http://example.com/?utm_source=news&utm_medium=email&utm_campaign=spring"));
		List<Uri> hits = hits(6);
		assertEquals(6, hits.size());
		assertEquals("event c a l 5", params(hits.get(0), "t", "ec", "ea", "el", "ev"));
		assertEquals("GamePlayCatagory GameStart null null", params(hits.get(1), "ec", "ea", "el", "ev"));
		assertEquals("GameFinished Win", params(hits.get(2), "ea", "el"));
		assertEquals("GameFinished Lose", params(hits.get(3), "ea", "el"));
		assertEquals("exception java.lang.IllegalStateException: boom 0", params(hits.get(4), "t", "exd", "exf"));
		assertEquals("screenview news email spring", params(hits.get(5), "t", "cs", "cm", "cn"));
	}

	@Test
	public void loadBannerLeavesOneHiddenBannerPlacedByAlignment() {
		// 7 is outside 0..6: gravity 0, which RelativeLayout reads as TOP | START.
		int[] gravities = {TOP | LEFT, TOP | CENTER_HORIZONTAL, TOP | RIGHT, CENTER, BOTTOM | LEFT, BOTTOM | CENTER_HORIZONTAL, BOTTOM | RIGHT, TOP | START};
		// Each index is passed as the alignment, and gravities holds the layout gravity it must
		// give. Repeated loads must each leave a single banner.
		for (int alignment = 0; alignment < gravities.length; alignment++) {
			addon.loadBanner(alignment);
			RelativeLayout layout = adLayout();
			assertEquals(1, layout.getChildCount());
			assertEquals("ca-app-pub-3940256099942544/6300978111", ((AdView) layout.getChildAt(0)).getAdUnitId());
			assertEquals(View.GONE, layout.getVisibility());
			assertEquals(gravities[alignment], layout.getGravity());
		}
	}

	@Test
	public void bannerShowsHidesAndIsDestroyed() throws Exception {
		addon.showBanner();
		assertEquals(View.VISIBLE, adLayout().getVisibility());
		addon.hideBanner();
		assertEquals(View.GONE, adLayout().getVisibility());
		// Destroying empties the layout and clears the helper's banner reference; a later
		// showBanner builds a new banner and shows it.
		addon.destroyBanner();
		assertEquals(0, adLayout().getChildCount());
		assertNull(field(field(addon, "mAdsHelper"), "mBannerAdView"));
		addon.showBanner();
		assertEquals(1, adLayout().getChildCount());
		assertEquals(View.VISIBLE, adLayout().getVisibility());
	}

	@Test
	public void splashAdUsesTheContainerIdAndFinalizeReleasesAds() throws Exception {
		Object adsHelper = field(addon, "mAdsHelper");
		addon.initSplashAd();
		assertEquals("ca-app-pub-3940256099942544/1033173712", ((InterstitialAd) field(adsHelper, "mInterstitialAd")).getAdUnitId());
		addon.showSplashAd();
		// Nothing is started here; the interstitial is shown only once it has loaded.
		assertNull(shadowOf(currentActivity).getNextStartedActivity());
		assertNotNull(field(adsHelper, "mBannerAdView"));
		addon.finalize();
		assertNull(field(adsHelper, "mInterstitialAd"));
		assertNull(field(adsHelper, "mBannerAdView"));
		Field holder = UnityAddon.class.getDeclaredField("mContainerHolder");
		holder.setAccessible(true);
		// With the container holder gone, initSplashAd sets no new interstitial, so the field
		// stays as finalize left it.
		holder.set(addon, null);
		addon.initSplashAd();
		assertNull(field(adsHelper, "mInterstitialAd"));
	}

	@Test
	public void adsStayOffUnlessSwitchedOnWithAnId() {
		// A helper built directly starts with both switches off. Banners come back only with the
		// switch on and a non-empty ad unit id.
		AdsHelper helper = new AdsHelper(currentActivity, addon);
		helper.initializeBanners("false");
		assertNull(helper.getBannerAds(currentActivity, "ca-app-pub-3940256099942544/6300978111"));
		helper.initializeBanners("true");
		assertNull(helper.getBannerAds(currentActivity, ""));
	}

	@Test
	public void ratePromptShowsByPercentageWithThreeLabelledButtons() {
		// A percentage of 0 never shows the prompt, even over 500 tries.
		for (int i = 0; i < 500; i++) {
			addon.RatePromptNote("Enjoying it?", "Please rate us.", 0);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog dialog = ratePrompt();
		assertEquals("Enjoying it? Please rate us.", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		assertEquals("Rate now Never Later", dialog.getButton(BUTTON_POSITIVE).getText() + " "
			+ dialog.getButton(BUTTON_NEGATIVE).getText() + " " + dialog.getButton(BUTTON_NEUTRAL).getText());
	}

	@Test
	public void rateSendsTheEventOpensTheMarketAndTurnsThePromptOff() throws Exception {
		// Rating opens the market page for this package, stores the switch as false and sends a
		// ButtonPressed event.
		Intent market = click(ratePrompt(), BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.renbetor.smartcube", market.getAction() + " " + market.getDataString());
		assertFalse(rateSwitch());
		assertEquals("ButtonPressed ToRate", params(hits(1).get(0), "ea", "el"));
	}

	@Test
	public void rateWithoutAMarketTellsUnityAndKeepsThePrompt() throws Exception {
		// With this on, starting an activity that nothing resolves throws, as on a device without
		// a market. The plug-in then messages Unity, which the stub logs, and keeps the switch on.
		shadowOf(currentActivity.getApplication()).checkActivities(true);
		click(ratePrompt(), BUTTON_POSITIVE);
		assertEquals("UnitySendMessage(, , Could not open the app market.)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		assertTrue(rateSwitch());
	}

	@Test
	public void laterOnlyDismissesAndNeverTurnsThePromptOffForGood() throws Exception {
		AlertDialog later = ratePrompt();
		// Later dismisses the dialog without starting anything or storing the switch, so the next
		// prompt is a new dialog.
		assertNull(click(later, BUTTON_NEUTRAL));
		assertFalse(later.isShowing());
		assertTrue(rateSwitch());
		AlertDialog never = ratePrompt();
		assertNotSame(later, never);
		click(never, BUTTON_NEGATIVE);
		assertFalse(rateSwitch());
		// Once Never has stored false, RatePromptNote shows no new dialog, so the latest dialog is
		// still the dismissed one.
		assertSame(never, ratePrompt());
	}

	@Test
	public void moreGamesOpensThePublishersPageOrTellsUnityThereIsNoMarket() {
		addon.moreGames();
		Intent market = shadowOf(currentActivity).getNextStartedActivity();
		// Without the activity check, the publisher search is started; with it on, the failure
		// goes to Unity as with rating.
		assertEquals(Intent.ACTION_VIEW + " market://search?q=pub:Example+Studio", market.getAction() + " " + market.getDataString());
		shadowOf(currentActivity.getApplication()).checkActivities(true);
		addon.moreGames();
		assertEquals("UnitySendMessage(, , Could not open the app market.)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
	}
}
