package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PlayStreamTest extends PlayerTestBase {
	@Test
	public void viewIntentPlaysTheStreamWithItsTitleAndDescription() {
		PlayerActivity activity = start(view("/a.wav", "News", "Evening edition")).get();
		advanceUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
		assertEquals("News", ((TextView) activity.findViewById(R.id.debug_text_view)).getText().toString());
		assertEquals("Evening edition", ((TextView) activity.findViewById(R.id.debug_text_small_view)).getText().toString());
		MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");
		MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
		assertEquals("News", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
	}
}
