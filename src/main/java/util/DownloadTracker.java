/*
 * Keeps a map from content URI to its download. The map is filled from the manager's stored index
 * at construction, then updated by the manager's change and removal callbacks. A later download
 * for the same URI replaces the earlier entry.
 */
package util;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;

import java.io.IOException;
import java.util.HashMap;

/** The downloads by URI: read from the download index, then kept current by the manager. */
public class DownloadTracker {
	public final HashMap<Uri, Download> downloads = new HashMap<>();

	public DownloadTracker(DownloadManager downloadManager) {
		// The listener is registered before the stored index is read, so changes are tracked from
		// construction onwards.
		downloadManager.addListener(new DownloadManager.Listener() {
			@Override
			public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
				downloads.put(download.request.uri, download);
			}

			@Override
			public void onDownloadRemoved(DownloadManager manager, Download download) {
				downloads.remove(download.request.uri);
			}
		});
		// Try-with-resources closes the cursor even when reading fails partway.
		try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
			while (cursor.moveToNext()) {
				Download download = cursor.getDownload();
				downloads.put(download.request.uri, download);
			}
		} catch (IOException e) {
			// an unreadable index leaves every item streaming
		}
	}
}
