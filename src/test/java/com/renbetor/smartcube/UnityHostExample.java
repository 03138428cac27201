package com.renbetor.smartcube;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: the game's activity, then the calls a game's scripts make.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Starts the game's activity, hands it to the plug-in as Unity does, and waits until the Tag
	 * Manager container's callback has put the banner layout on the activity's content.
	 */
	static UnityAddon startInUnity() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAddon addon = UnityAddon.getUnityAddonInstance();
		ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		for (int i = 0; i < 200 && content.getChildCount() == 0; i++) {
			idle(50);
		}
		return addon;
	}

	static void idle(long pMillis) throws InterruptedException {
		Thread.sleep(pMillis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() throws InterruptedException {
		ShadowLog.stream = System.out;
		UnityAddon addon = startInUnity();
		addon.gameStart();
		addon.loadBanner(5);
		addon.showBanner();
		addon.initSplashAd();
		addon.gameFinished(true);
		addon.showSplashAd();
		addon.RatePromptNote("Enjoying the game?", "Please rate it.", 100);
		System.out.println("Rate prompt showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
		addon.unityDisplayToast("Thanks for playing");
		idle(2000);
	}
}
