/*
 * Checks how PlayerActivity answers remote keys and its on-screen buttons: picture-in-picture,
 * resize modes, seeking, play toggling, overlay fades and the settings launch. Each test starts a
 * fresh paused activity on its own .wav path from the shared server.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class RemoteKeysTest extends PlayerTestBase {
	@Test
	public void pipButtonEntersPictureInPictureOnlyWhereTheSystemHasIt() {
		// No picture-in-picture feature is declared yet, so the button is expected to stay hidden.
		PlayerActivity without = startPaused(view("/nopip.wav", "No PiP", null), 0);
		assertEquals(View.GONE, without.findViewById(R.id.select_pip_button).getVisibility());

		// The feature flag is read by activities started after it, hence the second launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
		PlayerActivity with = startPaused(view("/pip.wav", "PiP", null), 0);
		View button = with.findViewById(R.id.select_pip_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertTrue(with.isInPictureInPictureMode());
	}

	@Test
	public void aspectButtonAndGreenKeyStepThroughTheFiveResizeModes() {
		PlayerActivity activity = startPaused(view("/aspect.wav", "Aspect", null), 0);
		// the mode is kept across launches, so the steps count from the first one
		activity.findViewById(R.id.select_aspect_button).performClick();
		int first = activity.playerView.getResizeMode();
		// Odd steps use the green key and even ones the button, so both routes are checked; with
		// first = 3 the expected modes are 4, 0, 1, 2, 3.
		for (int i = 1; i <= 5; i++) {
			if (i % 2 == 0) {
				activity.findViewById(R.id.select_aspect_button).performClick();
			} else {
				press(activity, KeyEvent.KEYCODE_PROG_GREEN);
			}
			assertEquals((first + i) % 5, activity.playerView.getResizeMode());
		}
	}

	@Test
	public void remoteKeysSeekToggleShowAndOpenSettings() {
		// The seeks below expect right from 100 s to land at 160 s, and left from there to land at
		// 140 s.
		PlayerActivity activity = startPaused(view("/keys.wav", "Keys", null), 100_000);
		activity.playerView.hideController();
		advance(500);
		press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(160_000, activity.player.getCurrentPosition());
		assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(140_000, activity.player.getCurrentPosition());
		// The bottom bar shown by the seek must hide again within 5.1 s.
		advance(5100);
		assertEquals(View.GONE, activity.bottomBar.getVisibility());

		// The same key code is expected to toggle play and then pause.
		press(activity, 4099);
		assertTrue(activity.player.getPlayWhenReady());
		press(activity, 4099);
		assertFalse(activity.player.getPlayWhenReady());

		int overlay = activity.controlsRoot.getVisibility();
		press(activity, KeyEvent.KEYCODE_INFO);
		// Half a second lets the overlay fade finish before its visibility is read.
		advance(500);
		assertNotEquals(overlay, activity.controlsRoot.getVisibility());
		press(activity, KeyEvent.KEYCODE_INFO);
		advance(500);
		assertEquals(overlay, activity.controlsRoot.getVisibility());
		// each toggle runs its own fade, not every earlier one again
		assertEquals(1, ((AnimatorSet) ReflectionHelpers.getField(activity, "controlsAnimator")).getChildAnimations().size());

		press(activity, KeyEvent.KEYCODE_MENU);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.tv.settings", settings.getAction());
		assertEquals(new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings"), settings.getComponent());
		// Changing the brand must switch the settings target to a vendor-specific class.
		ShadowBuild.setBrand("Sony");
		press(activity, KeyEvent.KEYCODE_MENU);
		assertEquals("com.sony.dtv.settings.MainSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
