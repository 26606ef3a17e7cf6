/*
 * Replaces MediaDrm's scheme check with a fixed answer under Robolectric.
 */
package shadows;

import android.media.MediaDrm;

import com.google.android.exoplayer2.C;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the device's DRM module, which Robolectric lacks (every scheme would read as
 * unsupported): this device supports Widevine and ClearKey, and nothing else.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
	@Implementation
	protected static boolean isCryptoSchemeSupported(UUID uuid) {
		// The answer is fixed, unlike Android's MediaDrm, which asks the device's installed DRM
		// plugins.
		return C.WIDEVINE_UUID.equals(uuid) || C.CLEARKEY_UUID.equals(uuid);
	}
}
