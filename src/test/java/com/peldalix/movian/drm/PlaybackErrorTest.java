/*
 * Tests how playback errors become messages for decoder failures, and the listener's recovery
 * paths for a failed item, a live stream that fell behind and unsupported audio.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

public class PlaybackErrorTest extends PlayerTestBase {
	@Test
	public void errorMessagesNameTheDecoderFailure() {
		PlayerActivity activity = startPaused(view("/errors.wav", "Errors", null), 0);
		// Both provider and listener are inner classes, so they are created through the activity
		// with activity.new.
		PlayerActivity.PlayerErrorMessageProvider provider = activity.new PlayerErrorMessageProvider();
		Format video = new Format.Builder().setSampleMimeType("video/avc").build();
		// Built by reflection. Used as the cause, it should select the query-failure message.
		Exception queryFailure = ReflectionHelpers.callConstructor(MediaCodecUtil.DecoderQueryException.class, ClassParameter.from(Throwable.class, new IOException()));
		assertEquals(activity.getString(R.string.error_querying_decoders), message(provider, new DecoderInitializationException(video, queryFailure, false, 0)));
		// With no codec and secure decoding required, the message names the MIME type; with
		// neither, a plainer no-decoder message names it. A named codec selects the instantiation
		// message, and any other cause gives the generic text.
		assertEquals(activity.getString(R.string.error_no_secure_decoder, "video/avc"), message(provider, new DecoderInitializationException(video, null, true, 0)));
		assertEquals(activity.getString(R.string.error_no_decoder, "video/avc"), message(provider, new DecoderInitializationException(video, null, false, 0)));
		MediaCodecInfo codec = MediaCodecInfo.newInstance("c2.test.avc", "video/avc", "video/avc", null, false, false, false, false, false);
		assertEquals(activity.getString(R.string.error_instantiating_decoder, "c2.test.avc"), message(provider, new DecoderInitializationException(video, null, false, codec)));
		assertEquals(activity.getString(R.string.error_generic), message(provider, new IOException()));
	}

	@Test
	public void failedItemSkipsToTheNextOne() {
		// The first item's URL is not served, so playback is expected to move on to item 1 and
		// become ready there.
		PlayerActivity activity = start(new Intent(VIEW_LIST).putExtra("uri_0", url("/missing.wav")).putExtra("uri_1", url("/next.wav"))).get();
		advanceUntil(() -> activity.player.getCurrentMediaItemIndex() == 1 && activity.player.getPlaybackState() == Player.STATE_READY);
	}

	@Test
	public void fallingBehindTheLiveWindowRejoinsTheLiveEdge() {
		// Started with C.TIME_UNSET, the live item sits at the live edge. After a seek back, an
		// injected behind-live-window error is expected to return the position there.
		PlayerActivity activity = startPaused(view("/live.m3u8", "Live", null), C.TIME_UNSET);
		long liveEdge = activity.player.getCurrentPosition();
		activity.player.seekTo(5_000);
		activity.new PlayerEventListener().onPlayerError(new PlaybackException(null, null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
		assertEquals(liveEdge, activity.player.getCurrentPosition());
	}

	@Test
	public void unsupportedAudioToastsOnce() {
		// MP3 audio is expected to be reported as unsupported exactly once within the first 500
		// ms.
		PlayerActivity activity = startPaused(view("/song.mp3", "Song", null), 0);
		advance(500);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.error_unsupported_audio), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Wraps the cause in an unspecified PlaybackException and returns the message half of the
	 * provider's pair.
	 */
	private static String message(PlayerActivity.PlayerErrorMessageProvider provider, Exception cause) {
		return provider.getErrorMessage(new PlaybackException(null, cause, PlaybackException.ERROR_CODE_UNSPECIFIED)).second;
	}
}
