/*
 * Robolectric tests, built on the PlayerTestBase helpers, for the DRM configuration read from the
 * intent, the headers on licence requests and playback of downloaded items. Items come from the
 * base class's local server at url(path), and requests lists what that server received.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import util.DownloadTracker;
import util.PlayerUtil;

public class DrmAndDownloadTest extends PlayerTestBase {
	@Test
	public void supportedSchemeReachesThePlayerAndAnUnsupportedOneFinishes() {
		// A known scheme must reach the current item as its UUID and licence URI. "playready" is
		// expected to be refused with a toast, with the activity finishing before any player
		// exists.
		PlayerActivity activity = start(view("/clear.wav", "Clear", null)
			.putExtra("drm_scheme", "clearkey").putExtra("drm_license_uri", url("/licence"))).get();
		MediaItem.DrmConfiguration drm = activity.player.getCurrentMediaItem().localConfiguration.drmConfiguration;
		assertEquals(C.CLEARKEY_UUID, drm.scheme);
		assertEquals(Uri.parse(url("/licence")), drm.licenseUri);

		PlayerActivity refused = start(view("/ready.wav", "Ready", null).putExtra("drm_scheme", "playready")).get();
		assertEquals(refused.getString(R.string.error_drm_unsupported_scheme), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
		assertNull(refused.player);
	}

	@Test
	public void licenceRequestsCarryTheWriterFieldsHeaders() throws Exception {
		// Two header lines in the JSON form that getHttpDataSourceFactory parses. The true
		// argument allows cross-protocol redirects, as for licences.
		String drmSources = "[\"Referer: https://a.example/\",\"X-Token: 42\"]";
		HttpMediaDrmCallback callback = new HttpMediaDrmCallback(url("/licence"),
			PlayerUtil.getHttpDataSourceFactory(RuntimeEnvironment.getApplication(), drmSources, true));
		// A one-byte request body is enough to make the callback send its request to the licence
		// URL.
		callback.executeKeyRequest(C.CLEARKEY_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1}, url("/licence")));
		// The server's latest record, read by the assertion as the path followed by "|Name: value"
		// for each header.
		String request = requests.get(requests.size() - 1);
		assertTrue(request, request.startsWith("/licence|") && request.contains("|Referer: https://a.example/") && request.contains("|X-token: 42"));
	}

	@Test
	public void downloadedItemPlaysFromItsRequestUnlessTheDownloadFailed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Run first so the shared cache and database provider exist before the test builds its own
		// index and manager.
		PlayerUtil.ensureDownloadManagerInitialized(context);
		StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
		// The two stored downloads written here are read back by the DownloadTracker built below
		// through the same provider.
		DefaultDownloadIndex index = new DefaultDownloadIndex(database);
		index.putDownload(download("done", "/done.wav", Download.STATE_COMPLETED));
		index.putDownload(download("failed", "/failed.wav", Download.STATE_FAILED));
		// Replaces the global tracker, so the activity sees exactly these two downloads.
		PlayerUtil.downloadTracker = new DownloadTracker(
			new DownloadManager(context, database, PlayerUtil.getDownloadCache(context), PlayerUtil.getHttpDataSourceFactory(context, "", false), Runnable::run));
		// Item 0 has a completed download, so it is expected to take its id, cache key and MIME
		// type from the stored request. Item 1's download failed, so it keeps the default id and
		// plays as a plain stream.
		PlayerActivity activity = start(new Intent(VIEW_LIST).putExtra("uri_0", url("/done.wav")).putExtra("uri_1", url("/failed.wav"))).get();
		MediaItem done = activity.player.getMediaItemAt(0);
		assertEquals("done", done.mediaId);
		assertEquals("key-done", done.localConfiguration.customCacheKey);
		assertEquals("audio/wav", done.localConfiguration.mimeType);
		assertEquals(MediaItem.DEFAULT_MEDIA_ID, activity.player.getMediaItemAt(1).mediaId);
		advanceUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
	}

	/**
	 * The request id is id, the cache key "key-" + id and the MIME type audio/wav, with no stream
	 * keys. Start and update times are 0, the length is unset and the stop reason is 0. Only the
	 * failed state carries a failure reason.
	 */
	private static Download download(String id, String path, int state) {
		DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url(path)))
			.setMimeType("audio/wav").setCustomCacheKey("key-" + id).setStreamKeys(Collections.emptyList()).build();
		return new Download(request, state, 0, 0, C.LENGTH_UNSET, 0, state == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : Download.FAILURE_REASON_NONE);
	}
}
