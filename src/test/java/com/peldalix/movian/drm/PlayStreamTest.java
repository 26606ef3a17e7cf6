/*
 * Tests the basic intent handling: a single VIEW item, a numbered list of items and an action the
 * player does not accept.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PlayStreamTest extends PlayerTestBase {
	@Test
	public void viewIntentPlaysTheStreamWithItsTitleAndDescription() {
		// The title and description are expected both in the overlay text views and in the media
		// session's metadata, which is read by reflection from the session's internals.
		PlayerActivity activity = start(view("/a.wav", "News", "Evening edition")).get();
		advanceUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
		assertEquals("News", text(activity, R.id.debug_text_view));
		assertEquals("Evening edition", text(activity, R.id.debug_text_small_view));
		MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");
		MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
		assertEquals("News", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
		assertEquals("Evening edition", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));
	}

	@Test
	public void listPlaysItsItemsUpToTheFirstGapAndChannelKeysMoveBetweenThem() {
		// Indices 0 and 1 are present and 2 is missing, so reading stops there and uri_3 is never
		// used, leaving two items.
		Intent intent = new Intent(VIEW_LIST)
			.putExtra("uri_0", url("/one.wav")).putExtra("title_0", "One")
			.putExtra("uri_1", url("/two.wav")).putExtra("title_1", "Two")
			.putExtra("uri_3", url("/four.wav"));
		PlayerActivity activity = startPaused(intent, 0);
		assertEquals(2, activity.player.getMediaItemCount());
		assertEquals("One", text(activity, R.id.debug_text_view));
		press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
		advanceUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
		assertEquals(1, activity.player.getCurrentMediaItemIndex());
		assertEquals("Two", text(activity, R.id.debug_text_view));
		// Channel down returns to item 0 without waiting for the player to be ready.
		press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
		assertEquals(0, activity.player.getCurrentMediaItemIndex());
	}

	@Test
	public void anotherActionShowsTheToastAndFinishes() {
		// The platform's VIEW action is not the player's own VIEW action used by view(), so it is
		// refused with a toast naming the action.
		PlayerActivity activity = start(new Intent("android.intent.action.VIEW")).get();
		assertEquals(activity.getString(R.string.unexpected_intent_action, "android.intent.action.VIEW"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(activity.player);
	}
}
