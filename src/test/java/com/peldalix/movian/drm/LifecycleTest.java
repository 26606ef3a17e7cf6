/*
 * Tests how the activity hands the playback position back to the media center and how it survives
 * lifecycle changes. A hand-back is an intent with the RESTART_POS action to a fixed component,
 * carrying the item's conductor extra as canonical_url plus a resume_pos; assertHandBack checks
 * all four. The remaining tests cover recreation, a replacing intent and the storage permission
 * for local files.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LifecycleTest extends PlayerTestBase {
	@Test
	public void redKeyHandsTheResumePositionBackAndFinishes() {
		// Started with C.TIME_UNSET, the item is expected to report its disc_number value,
		// 100_000, as the resume position when the red key is pressed.
		PlayerActivity activity = startPaused(view("/resume.wav", "Resume", null).putExtra("conductor", "movian:video:7").putExtra("disc_number", 100_000), C.TIME_UNSET);
		press(activity, KeyEvent.KEYCODE_PROG_RED);
		assertHandBack(activity, 100_000);
		assertTrue(activity.isFinishing());

		// Paused at 590_000, the hand-back is expected to report 0, so a position this far in
		// restarts from the beginning.
		PlayerActivity nearEnd = startPaused(view("/end.wav", "End", null).putExtra("conductor", "movian:video:8"), 590_000);
		press(nearEnd, KeyEvent.KEYCODE_PROG_RED);
		assertHandBack(nearEnd, 0);
	}

	@Test
	public void stopAndTheIdleExitHandBackAndTheEndFinishes() {
		ActivityController<PlayerActivity> controller = startPausedController(view("/stop.wav", "Stop", null).putExtra("conductor", "movian:video:9"), 50_000);
		// Pausing and then stopping, as leaving the activity does, must also hand back the current
		// position.
		controller.pause().stop();
		assertHandBack(controller.get(), 50_000);

		PlayerActivity idle = startPaused(view("/idle.wav", "Idle", null).putExtra("conductor", "movian:video:10"), 30_000);
		// The first wait must not trigger the idle exit; the second, added on top, must.
		idle(1150 * 1500);
		assertFalse(idle.isFinishing());
		idle(100 * 1500);
		assertHandBack(idle, 30_000);
		assertTrue(idle.isFinishing());

		// This item has no conductor extra. Playing from 599_000 lets it reach its end, which is
		// expected to finish the activity.
		PlayerActivity ending = startPaused(view("/ending.wav", "Ending", null), 599_000);
		ending.player.play();
		advanceUntil(ending::isFinishing);
	}

	@Test
	public void recreationKeepsThePlaceAndANewIntentReplacesTheItems() {
		ActivityController<PlayerActivity> controller = startPausedController(view("/kept.wav", "Kept", null), 120_000);
		PlayerActivity activity = controller.get();
		// A non-default bitrate cap marks the parameters, so the check after recreation shows they
		// were saved and restored rather than rebuilt.
		activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon().setMaxVideoBitrate(1234).build());
		// recreate() destroys and rebuilds the activity, and the same controller then holds the
		// new instance.
		PlayerActivity recreated = controller.recreate().get();
		assertEquals(120_000, recreated.player.getCurrentPosition());
		assertFalse(recreated.player.getPlayWhenReady());
		assertEquals(1234, recreated.player.getTrackSelectionParameters().maxVideoBitrate);

		// the system pauses a resumed activity around a new intent
		controller.pause().newIntent(view("/other.wav", "Other", null)).resume();
		// The new intent replaces the playlist rather than adding to it: one item, with the new
		// URI.
		assertEquals(Uri.parse(url("/other.wav")), recreated.player.getCurrentMediaItem().localConfiguration.uri);
		assertEquals(1, recreated.player.getMediaItemCount());
	}

	@Test
	public void localFileAsksForStorageAndPlaysOnlyWhenGranted() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.wav");
		Files.write(file.toPath(), WAV);
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// A file URI needs the read-storage permission, which is not granted yet, so the activity
		// is expected to request it.
		PlayerActivity denied = start(new Intent(VIEW, Uri.fromFile(file))).get();
		assertArrayEquals(storage, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
		press(denied, 4099);  // play/pause while the request is pending
		// The result is delivered directly with request code 0. Denial is expected to show a
		// toast, finish the activity and leave no player.
		denied.onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(denied.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(denied.isFinishing());
		assertNull(denied.player);

		PlayerActivity granted = start(new Intent(VIEW, Uri.fromFile(file))).get();
		// The permission is granted on the application shadow before the result is delivered, so
		// any later permission check passes too.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		granted.onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		advanceUntil(() -> granted.player.getPlaybackState() == Player.STATE_READY);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each hand-back can be asserted only
	 * once. resume_pos is read as a Number so that both int and long extras compare.
	 */
	private static void assertHandBack(PlayerActivity activity, long resumePosition) {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.peldalix.movian.action.RESTART_POS", sent.getAction());
		assertEquals(new ComponentName("com.peldalix.movian", "com.peldalix.movian.GLWActivity"), sent.getComponent());
		assertEquals(activity.getIntent().getStringExtra("conductor"), sent.getStringExtra("canonical_url"));
		assertEquals(resumePosition, ((Number) sent.getExtras().get("resume_pos")).longValue());
	}
}
