/*
 * Turns one entry of an incoming intent into a MediaItem. The title, description, artwork_uri,
 * writer, conductor and disc_number extras fill the metadata, and mime_type sets the type.
 * drm_scheme together with drm_license_uri adds a DRM configuration. Each extra's name has the
 * suffix appended, so a suffix of "_0" reads "title_0".
 */
package util;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.Util;

/** Reads one item of the media center's intent. Every extra's name takes the item's suffix. */
public final class IntentUtil {
	private IntentUtil() {}

	public static MediaItem createMediaItemFromIntent(Uri uri, Intent intent, String extrasKeySuffix) {
		// Read as a string first, so that a missing extra gives a null artwork URI instead of a
		// parse of null.
		String artworkUri = intent.getStringExtra("artwork_uri" + extrasKeySuffix);
		MediaMetadata.Builder metadata = new MediaMetadata.Builder()
			.setTitle(intent.getStringExtra("title" + extrasKeySuffix))
			.setDescription(intent.getStringExtra("description" + extrasKeySuffix))
			.setArtworkUri(artworkUri == null ? null : Uri.parse(artworkUri))
			.setWriter(intent.getStringExtra("writer" + extrasKeySuffix))
			.setConductor(intent.getStringExtra("conductor" + extrasKeySuffix));
		// Checked with hasExtra because getIntExtra would return 0 for a missing extra, which
		// would make absent and zero look the same.
		if (intent.hasExtra("disc_number" + extrasKeySuffix)) {
			metadata.setDiscNumber(intent.getIntExtra("disc_number" + extrasKeySuffix, 0));
		}
		MediaItem.Builder builder = new MediaItem.Builder()
			.setUri(uri)
			.setMimeType(intent.getStringExtra("mime_type" + extrasKeySuffix))
			.setMediaMetadata(metadata.build());
		// Without a scheme the item carries no DRM configuration. With one, the library turns the
		// name into a UUID; "clearkey", as the tests use it, gives the ClearKey UUID.
		String drmScheme = intent.getStringExtra("drm_scheme" + extrasKeySuffix);
		if (drmScheme != null) {
			builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(Util.getDrmUuid(drmScheme))
				.setLicenseUri(intent.getStringExtra("drm_license_uri" + extrasKeySuffix))
				.build());
		}
		return builder.build();
	}
}
