/*
 * Holds lazily created, process-wide singletons: one database provider, one download cache over it
 * in the app's files directory, and one download manager using both. The manager's tracker is
 * published in downloadTracker. The getters are synchronized, so concurrent first calls still
 * build one instance each. HTTP factories are not cached: every call builds a new one with its own
 * headers.
 */
package util;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The process-wide data sources, download cache and download manager. */
public final class PlayerUtil {
	/**
	 * Never assigned in this class; it is public for other code to set and read.
	 */
	public static CacheDataSource.Factory cacheDataSourceFactory;
	/**
	 * Set by ensureDownloadManagerInitialized. It is public and writable, and a test replaces it.
	 */
	public static DownloadTracker downloadTracker;
	private static DatabaseProvider databaseProvider;
	private static Cache downloadCache;
	private static DownloadManager downloadManager;

	private PlayerUtil() {}

	/**
	 * drmSources is a JSON array of "Name: value" strings, sent as request headers. Licence
	 * requests may also be redirected across protocols.
	 */
	public static DefaultHttpDataSource.Factory getHttpDataSourceFactory(Context context, String drmSources, boolean forLicence) {
		Map<String, String> headers = new HashMap<>();
		// An empty string means no headers and skips the JSON parse entirely.
		if (!drmSources.isEmpty()) {
			try {
				JSONArray lines = new JSONArray(drmSources);
				for (int i = 0; i < lines.length(); i++) {
					String line = lines.getString(i);
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			} catch (JSONException e) {
				// Also drops any headers already read before the failure, so the result is either
				// the whole list or nothing.
				headers.clear();  // not a header list: no headers
			}
		}
		// Cross-protocol redirects, such as https to http, are followed only when forLicence is
		// true.
		return new DefaultHttpDataSource.Factory()
			.setAllowCrossProtocolRedirects(forLicence)
			.setDefaultRequestProperties(headers);
	}

	public static synchronized Cache getDownloadCache(Context context) {
		if (downloadCache == null) {
			File directory = new File(context.getFilesDir(), "downloads");
			// NoOpCacheEvictor never evicts, so downloaded data stays until it is removed through
			// the manager.
			downloadCache = new SimpleCache(directory, new NoOpCacheEvictor(), getDatabaseProvider(context));
		}
		return downloadCache;
	}

	public static synchronized void ensureDownloadManagerInitialized(Context context) {
		if (downloadManager == null) {
			Context applicationContext = context.getApplicationContext();
			// Built with the application context, not the caller's. The empty header list gives
			// plain requests. Runnable::run makes download work run on the thread that submits it
			// rather than on a pool.
			downloadManager = new DownloadManager(applicationContext, getDatabaseProvider(applicationContext),
				getDownloadCache(applicationContext), getHttpDataSourceFactory(applicationContext, "", false), Runnable::run);
			// Created only together with the manager, so downloadTracker stays null until this
			// method has run once.
			downloadTracker = new DownloadTracker(downloadManager);
		}
	}

	/**
	 * Uses the same class lock as the other synchronized methods, so calls from inside them simply
	 * re-enter it.
	 */
	private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
		if (databaseProvider == null) {
			databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
		}
		return databaseProvider;
	}
}
