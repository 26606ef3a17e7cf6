/*
 * Plays one media item or a list of them from an intent, possibly DRM-protected, in a full-screen
 * activity driven by remote-control keys, with an overlay of title, program times, progress and
 * clock, and an image slideshow after idle time. startPlayback builds the items from the intent,
 * swapping in completed downloads, and creates an ExoPlayer with a cache-backed, DRM-aware media
 * source factory. It also styles subtitles from option text carried in the first item's metadata.
 * Lifecycle callbacks create and release the player in onStart/onStop or onResume/onPause,
 * depending on API level. A Handler tick repeatedly calls updateProgress, which refreshes the
 * overlay and counts idle ticks to show the slideshow, drop keep-screen-on and finally close.
 * Before closing, the position can be sent to another activity as a restart intent when the item
 * carried a canonical URL.
 */
package com.peldalix.movian.drm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;

import util.DownloadTracker;
import util.IntentUtil;
import util.PlayerUtil;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Receives clicks from the tracks, picture-in-picture and aspect buttons, and the controller
 * visibility callback, so showing or hiding the player controller also animates the custom overlay
 * through onVisibilityChanged.
 */
public class PlayerActivity  extends AppCompatActivity implements View.OnClickListener, StyledPlayerView.ControllerVisibilityListener {
	protected StyledPlayerView playerView;
	private ImageButton selectTracksButton;
	private ImageButton pipButton;
	private ImageButton aspectButton;
	private DataSource.Factory dataSourceFactory;
	private MediaSessionCompat mediaSession;
	private List<MediaItem> mediaItems;
	private TrackSelectionParameters trackSelectionParameters;
	/**
	 * Last Tracks object handled by onTracksChanged. It is compared by reference, so the
	 * unsupported-track toasts appear once per new Tracks instance. startPlayback resets it to
	 * Tracks.EMPTY when it creates a player.
	 */
	private Tracks lastSeenTracks;
	/**
	 * startAutoPlay, startItemIndex and startPosition form the restore point. They come from saved
	 * state in onCreate, are reset by resetPlaybackState and are captured from the player by
	 * saveSelectionState before release.
	 */
	private boolean startAutoPlay;
	private int startItemIndex;
	private long startPosition;
	private boolean pipSupported;
	public Runnable hideBottomBarRunnable;
	/**
	 * Both handlers are created lazily by startTicks and scheduleBottomBarHide with the
	 * no-argument Handler constructor, so they run on the main thread that creates them. onStop
	 * and onDestroy null them after removing their callbacks.
	 */
	public Handler hideHandler;
	public Runnable updateRunnable;
	public Handler updateHandler;
	protected LinearLayout controlsRoot;
	protected ImageView topImage;
	protected TextView titleText;
	protected TextView descriptionText;
	/**
	 * Multiplier on the fractional subtitle size, 1.0 by default, set only by the "custom18-"
	 * style option. For example, the hex field 0078 is 120, which gives 1.2.
	 */
	private float subtitleScale;
	protected LinearLayout bottomBar;
	protected TextView positionText;
	protected TextView durationText;
	protected ProgressBar progressBar;
	protected ProgressBar bottomProgressBar;
	protected ImageView backgroundImage;    // to be the latest background or the one just before it when crossfading
	protected ImageView nextBackgroundImage;    // to be the latest background or the one just before it when crossfading
	protected TextView clockText;
	/**
	 * Width seen by the previous updateProgress. It starts at 0, so the first tick after layout
	 * recomputes control visibility and subtitle size, and later ticks do so only when the width
	 * changes, for example on rotation.
	 */
	private int lastViewWidth;
	/**
	 * Counts ticks while the player is not playing or the slideshow is shown, and is reset to 0
	 * while playing. updateProgress compares it with 40, 600 and 1200, and updateDebugOverlay sets
	 * it to 0 or -2.
	 */
	private int idleTicks;
	protected SubtitleView subtitleView;
	/**
	 * When false, the controls fade leaves the subtitle bottom padding alone. The INFO key clears
	 * it, and the end of each controls animation sets it back to true.
	 */
	private boolean animateSubtitlePadding;
	private boolean screensaverShown;
	private String artworkUrl;
	/**
	 * formatBuilder and formatter are reused by Util.getStringForTime on every tick for the
	 * position and duration texts, so they must only be used from the main thread.
	 */
	final StringBuilder formatBuilder;
	final Formatter formatter;
	/**
	 * Starts at 0, which is none of the Player state constants (STATE_IDLE is 1). The first
	 * updateProgress therefore sees a change and applies the keep-screen-on handling.
	 */
	public int lastPlaybackState;
	/**
	 * Slideshow image counter kept in 0..63. Its parity decides which of the two background views
	 * fades in, and its value is appended to the image request.
	 */
	private int backgroundIndex;
	private AnimatorSet controlsAnimator;
	private AnimatorSet backgroundAnimator;
	/**
	 * Media item index last published to the media session. updateNowPlaying republishes only when
	 * the player's current index differs. startPlayback sets it to 0 after publishing the first
	 * item.
	 */
	private int sessionItemIndex;
	/**
	 * programStartMs and programEndMs are epoch milliseconds parsed from the "DRMPTS:" field of
	 * the first item's description. A start of 0 means no program times, which switches
	 * updateProgress to plain position-based progress.
	 */
	private long programStartMs;
	private long programEndMs;
	private String programText;

    /**
     * Static accessor used by the listener to record the Tracks it has handled. It returns its
     * argument unchanged.
     */
    public static Tracks setTracks(PlayerActivity activity, Tracks tracks) {
        activity.lastSeenTracks = tracks;
        return tracks;
    }

	/**
	 * Downloads and decodes one image off the main thread and puts it into the given view on the
	 * main thread. Any failure, including a bad URL or undecodable data, yields null and leaves
	 * the view as it was.
	 */
	public class BackgroundLoadTask extends AsyncTask<String,Void,Bitmap> {
		ImageView imageView;
		public BackgroundLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		public Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try (InputStream in = new URL(urls[0]).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if(bitmap != null) {
				// cycleBackground increments backgroundIndex right after starting this task, so by
				// the time the image arrives the index is past the requested one. Above 1, at
				// least the second slideshow image has arrived, and the backdrop behind the images
				// is set to black.
				if (PlayerActivity.getBackgroundIndex(PlayerActivity.this) > 1) {
					PlayerActivity.this.findViewById(R.id.debug_background).setBackgroundColor(Color.BLACK);
				}
				// Clearing the resource first drops any drawable set in the layout before the
				// downloaded bitmap is shown.
				imageView.setImageResource(0);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	public static int getBackgroundIndex(PlayerActivity playerActivity) {
		return playerActivity.backgroundIndex;
	}

	/**
	 * Maps playback errors to the text the player view shows. Only decoder initialization failures
	 * get specific messages, and every other error uses the generic string. The Integer in the
	 * returned pair is always 0.
	 */
	public class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {
		@Override
		public Pair<Integer, String> getErrorMessage(PlaybackException e) {
			String errorString = getString(R.string.error_generic);
			Throwable cause = e.getCause();
			if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
				// Special case for decoder initialization failures.
				MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
				// A null codecInfo means no decoder was chosen. The failure is then split into a
				// failed decoder query, a missing secure decoder, or no decoder for the mime type.
				// Otherwise the named decoder exists but could not be instantiated.
				if (decoderInitializationException.codecInfo == null) {
					if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
						errorString = getString(R.string.error_querying_decoders);
					} else if (decoderInitializationException.secureDecoderRequired) {
						errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
					} else {
						errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
					}
				} else {
					errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
				}
			}
			return Pair.create(0, errorString);
		}
	}

	/**
	 * Keeps the overlay and the tracks button in step with the player, and restarts playback after
	 * errors.
	 */
	public class PlayerEventListener implements Player.Listener {
		@Override
		public void onPlaybackStateChanged(@Player.State int playbackState) {
			if (player.getCurrentMediaItem() != null) {
				updateNowPlayingFor(PlayerActivity.this); // refresh title, description and artwork
			}
			updateTracksButtonFor(PlayerActivity.this); // update track selection button state
		}

		@Override
		public void onPlayerError(PlaybackException error) {
			// A behind-live-window error jumps back to the live default position, and any other
			// error skips to the next item. Both paths then call prepare, because an error leaves
			// the player idle. On the last item seekToNextMediaItem has no next item, so prepare
			// retries the same one.
			if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
				PlayerActivity.this.player.seekToDefaultPosition();
			} else {
				Player player = PlayerActivity.this.player;
				if (player == null) {
					return;
				}
				player.seekToNextMediaItem();
			}
			PlayerActivity.this.player.prepare();
		}

		@Override
		@SuppressWarnings("ReferenceEquality")
		public void onTracksChanged(Tracks tracks) {
			if (player.getCurrentMediaItem() != null) {
				updateNowPlayingFor(PlayerActivity.this); // refresh title, description and artwork
			}
			updateTracksButtonFor(PlayerActivity.this); // update track selection button state

			// Reference equality, not equals, detects a repeated callback with the same Tracks
			// instance. This keeps the error toasts below from showing twice.
			if (tracks == getTracks(PlayerActivity.this)) {
				return;
			}
			// With allowExceedsCapabilities true, a toast appears only when no track of that type
			// can be played even beyond the reported decoder capabilities.
			if (tracks.containsType(C.TRACK_TYPE_VIDEO) && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true)) {
				showErrorResourceFor(PlayerActivity.this, R.string.error_unsupported_video);
			}
			if (tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true)) {
				showErrorResourceFor(PlayerActivity.this, R.string.error_unsupported_audio);
			}
			setTracks(PlayerActivity.this, tracks);
		}
	}

	/**
	 * Loads artwork for the top image off the main thread. A failed load hides the view, and a
	 * successful one shows it with the new bitmap.
	 */
	public class ArtworkLoadTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;
		public ArtworkLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		public Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try (InputStream in = new URL(urls[0]).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap result) {
			if(result == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets defaults before onCreate runs. The field initializers of canonicalUrl and
	 * resumePositionMs are static, so they are not reset here and keep their values between
	 * instances.
	 */
	public PlayerActivity() {
		mediaSession = null;
		pipSupported = false;
		hideBottomBarRunnable = null;
		hideHandler = null;
		updateRunnable = null;
		updateHandler = null;
		subtitleScale = 1.0f;
		lastViewWidth = 0;
		idleTicks = 0;
		animateSubtitlePadding = true;
		screensaverShown = false;
		artworkUrl = "";
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		lastPlaybackState = 0;
		backgroundIndex = 0;
		controlsAnimator = new AnimatorSet();
		backgroundAnimator = new AnimatorSet();
		sessionItemIndex = C.INDEX_UNSET;
		programStartMs = 0;
		programEndMs = 0;
		programText = "";
	}

	/**
	 * Hook that onCreate calls before looking up views. Any layout set here must contain every id
	 * that onCreate and the other methods find by id.
	 */
	public void setPlayerLayout() {
		setContentView(R.layout.player_activity);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and before setContentView. Android
		// rejects requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setPlayerLayout();
		this.progressBar = this.findViewById(R.id.debug_progress);
		this.bottomProgressBar = this.findViewById(R.id.debug_progress_bottom);
		this.bottomBar = this.findViewById(R.id.debug_bottom);
		this.positionText = this.findViewById(R.id.debug_bottom_position);
		this.durationText = this.findViewById(R.id.debug_bottom_duration);
		this.controlsRoot = this.findViewById(R.id.debug_root);
		this.topImage = this.findViewById(R.id.debug_top_image);
		this.backgroundImage = this.findViewById(R.id.debug_background_image);
		this.nextBackgroundImage = this.findViewById(R.id.debug_background_image_next);
		this.titleText = this.findViewById(R.id.debug_text_view);
		this.clockText = this.findViewById(R.id.exo_clock);
		this.descriptionText = this.findViewById(R.id.debug_text_small_view);
		this.selectTracksButton = findViewById(R.id.select_tracks_button);
		this.selectTracksButton.setOnClickListener(this);
		this.subtitleView = this.findViewById(R.id.exo_subtitles);
		this.pipButton = findViewById(R.id.select_pip_button);
		pipButton.setOnClickListener(this);
		this.aspectButton = findViewById(R.id.select_aspect_button);
		aspectButton.setOnClickListener(this);
		playerView = findViewById(R.id.player_view);
		playerView.setControllerVisibilityListener(this);
		playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
		playerView.requestFocus();
		playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
		playerView.setShowShuffleButton(false);
		// Restores the track parameters and restore point written by onSaveInstanceState. A fresh
		// start uses default parameters and resetPlaybackState, which means autoplay from the
		// default position.
		if (savedInstanceState != null) {
			trackSelectionParameters = TrackSelectionParameters.fromBundle(savedInstanceState.getBundle("track_selection_parameters"));
			startAutoPlay = savedInstanceState.getBoolean("auto_play");
			startItemIndex = savedInstanceState.getInt("item_index");
			startPosition = savedInstanceState.getLong("position");
		} else {
			trackSelectionParameters = new TrackSelectionParameters.Builder(this).build();
			resetPlaybackState();
		}
	}

	/**
	 * Saves track parameters and position before release, because both are read from the live
	 * player. It then drops the player and empties mediaItems, so the next startPlayback rebuilds
	 * everything from the intent. It does nothing when no player exists.
	 */
	public void releasePlayer() {
		if (player != null) {
			saveTrackParameters();
			saveSelectionState();
			player.release();
			player = null;
			playerView.setPlayer(null);
			mediaItems = Collections.emptyList();
		}
	}

	/**
	 * Publishes the title, description and artwork URI to a media session, creating the session on
	 * first use. Missing metadata becomes the default title or empty strings. The state is always
	 * reported as playing at the current position, with only play/pause allowed.
	 */
	private void updateMediaSession(MediaItem mediaItem) {
		if ((mediaItem == null) || (player == null)) {
			return;
		}
		String videoTitle = "DRM7";  // default title for stream name
		CharSequence metadataText = mediaItem.mediaMetadata.title;   // title
		if (metadataText != null) {
			videoTitle = (String) metadataText;
		}
		String videoDescription = "";
		metadataText = mediaItem.mediaMetadata.description;   // description
		if (metadataText != null) {
			videoDescription = (String) metadataText;
		}
		String mediaArtUri = "";
		Uri mediaImage = mediaItem.mediaMetadata.artworkUri;  // artwork
		if (mediaImage != null) {
			mediaArtUri = mediaImage.toString();
		}
		MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, videoTitle)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, videoDescription)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mediaArtUri)
				.build();
		if (mediaSession == null) {
			mediaSession = new MediaSessionCompat(this, "DRM7");
		}
		mediaSession.setActive(true);
		mediaSession.setMetadata(metadata);
		mediaSession.setPlaybackState(
				new PlaybackStateCompat.Builder()
						.setState(
								PlaybackStateCompat.STATE_PLAYING,
								player.getCurrentPosition(),
								1.0f)
						.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
						.build());
	}

        protected ExoPlayer player;

	/**
	 * Chooses how extension decoders rank against platform ones from the intent flag, falls back
	 * to another decoder when one fails to initialize, and allows 5000 ms for video joining.
	 */
	private void configureRenderers(ExoPlayer.Builder playerBuilder, boolean preferExtensionDecoders) {
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext())
			.setExtensionRendererMode(preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
			.setEnableDecoderFallback(true)		// fall back to other decoders when initialization fails
			.setAllowedVideoJoiningTimeMs(5000);
		playerBuilder.setRenderersFactory(renderersFactory);
	}

	/**
	 * Returns false when the intent yields no items, which happens on a wrong action, a pending
	 * storage permission or an unsupported DRM scheme. It creates the player only when none
	 * exists. The seek, item setting, prepare, overlay text, PiP button and subtitle style steps
	 * run on every call.
	 */
	@SuppressLint("InlinedApi")
	public boolean startPlayback() {
		if (this.player == null) {
			Intent intent = getIntent();
			mediaItems = buildMediaItems(intent);
			if (mediaItems.isEmpty()) {
				return false;
			}
			boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);
			lastSeenTracks = Tracks.EMPTY;
			MediaItem firstvideo = mediaItems.get(0);
			String drmSources = "";
			// The writer metadata carries option text. The DRM source part starts at the bracket
			// after "|", and a marker at index 0 is ignored because of the > 0 test. For example,
			// "opt|[a,b]" gives "[a,b]".
			CharSequence drmDirectives = firstvideo.mediaMetadata.writer;
			if (drmDirectives != null) {
				String writerdata = drmDirectives.toString();
				if (writerdata.indexOf("|[") > 0) {
					drmSources = writerdata.substring(writerdata.indexOf("|[") + 1);
				}
			}
			// The conductor field supplies the canonical URL used for the restart intent. A
			// positive discNumber is read as a resume position in milliseconds, so 90000 starts at
			// 90 s, while a missing or zero value starts at 0.
			canonicalUrl = "";
			resumePositionMs = -1;
			CharSequence conductor = firstvideo.mediaMetadata.conductor;
			if (conductor != null) {
				canonicalUrl = conductor.toString();
				resumePositionMs = 0;
				if ((firstvideo.mediaMetadata.discNumber != null) && (firstvideo.mediaMetadata.discNumber > 0)) {
					resumePositionMs = firstvideo.mediaMetadata.discNumber;
				}
			}
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this)
			        .setMediaSourceFactory(createMediaSourceFactory(drmSources));
			configureRenderers(playerBuilder, preferExtensionDecoders);
			this.player = playerBuilder.build();
			// Saved parameters are applied first, then language preferences are layered on top:
			// text in bg, en, es order and audio in bg. These override whatever languages the
			// saved parameters held.
			this.player.setTrackSelectionParameters(trackSelectionParameters);
			this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon()
				.setPreferredTextLanguages("bg","en","es").setPreferredAudioLanguage("bg").build());
			this.player.addListener(new PlayerEventListener());
			this.player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
			this.player.setPlayWhenReady(startAutoPlay);
			playerView.setPlayer(this.player);
		}
		// A canonical URL with a resume position forces the first item and the metadata position.
		// Because both fields are static, this also applies on calls where the player already
		// existed.
		if (!canonicalUrl.equals("") && (resumePositionMs >= 0)) {
			startPosition = resumePositionMs;
			startItemIndex = 0;  // start the first item at the position given in its metadata
		}
		// The seek is issued before setMediaItems, and resetPosition false keeps that seeked index
		// and position. When the index is unset, resetPosition true starts from the default
		// position instead.
		boolean haveStartPosition = (startItemIndex != C.INDEX_UNSET);
		if (haveStartPosition) {
			player.seekTo(startItemIndex, startPosition);
		}
		player.setMediaItems(mediaItems, /* resetPosition= */ !haveStartPosition);
		player.prepare();
		MediaItem firstmedia = mediaItems.get(0);
		sessionItemIndex = 0;
		updateMediaSession(firstmedia);
		titleText.setText(firstmedia.mediaMetadata.title);
		programStartMs = 0;
		programText = "";
		CharSequence description = firstmedia.mediaMetadata.description;  // description
		if (description != null) {
			// An index of at least 3 keeps substring(0, markerIndex - 3) valid. For markerIndex
			// 12, the start seconds are chars 19 to 28 and the end seconds chars 29 to 38, and the
			// displayed text keeps the first 9 characters before the marker.
			if ((description.toString().indexOf("DRMPTS:") >= 3)) {
				// the description carries the program start and end times in seconds after "DRMPTS:"
			    String fullDescription = firstmedia.mediaMetadata.description.toString();
			    int markerIndex = fullDescription.indexOf("DRMPTS:");
			    // endTimeIndex is just past the first 10 digits. The end time is read from it up to markerIndex
			    // + 27. Both fields must be exactly 10 decimal digits and fit in an int, or
			    // parseInt throws.
			    int endTimeIndex = markerIndex + 7 + 10;
				programStartMs = Integer.parseInt(fullDescription.substring(markerIndex + 7, endTimeIndex), 10);
				// The int from parseInt is widened into the long field before multiplying, so the
				// conversion to milliseconds does not overflow.
				programStartMs = programStartMs * 1000;
				programEndMs = Integer.parseInt(fullDescription.substring(endTimeIndex, markerIndex + 7 + 20), 10);
				programEndMs = programEndMs * 1000;
				// SimpleDateFormat uses the default locale and time zone, so the HH:mm range
				// follows the device's zone.
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				programText = timeFormat.format(programStartMs) + " - " + timeFormat.format(programEndMs) + "  " + fullDescription.substring(0,markerIndex -3);
				descriptionText.setText(programText);
			} else {
				descriptionText.setText(firstmedia.mediaMetadata.description);
			}
		}
		// Picture-in-picture needs API 24 and the system feature. When either is missing, the
		// button is disabled, dimmed and hidden.
		PackageManager packageManager = getApplicationContext().getPackageManager();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			pipSupported = true;
		} else {
			pipSupported = false;
		}
		if (!pipSupported)  {
			pipButton.setEnabled(false);
			pipButton.setAlpha(0.4f);
			pipButton.setVisibility(View.GONE);
		} else {
			pipButton.setEnabled(true);
			pipButton.setAlpha(0.8f);
			pipButton.setVisibility(View.VISIBLE);
		}
		updateTracksButton();
		String styleOptions = "";
		CharSequence writer = firstmedia.mediaMetadata.writer;
		if (writer != null) {
			styleOptions = writer.toString();
		}
		if (firstmedia.mediaMetadata.artworkUri != null) {
			new ArtworkLoadTask(topImage).execute(String.valueOf(firstmedia.mediaMetadata.artworkUri));
		} else {
			topImage.setVisibility(View.GONE);
		}
		// Defaults are light grey text, a black outline and a black background at alpha 0xC0.
		int captionTextColor = 0xFFaaaaaa;  // stable default
		int captionEdgeColor = 0xFF000000;  // stable default
		int captionBackgroundColor = 0xC0000000;  // stable default
		if (styleOptions != null) {
			if (styleOptions.contains("nobox")) {
				captionTextColor = 0xFFcccccc;
			}
			// "custom14-" is 9 characters, so the fields start at customIndex + 9. They are 6 hex digits
			// of text color, then 6 hex digits of edge color, then 2 hex digits of background
			// alpha. Short or non-hex data makes substring or parseColor throw.
			if (styleOptions.contains("custom14-")) {
				// "custom18-" is read after "custom14-", so its colors win when both are present,
				// and it adds a scale field. For example, "custom18-ffffff00000080" followed by
				// "0078" gives white text, a black edge, a background of 0x80000000 and a scale of
				// 1.2.
				int customIndex = styleOptions.indexOf("custom14");
				captionTextColor = Color.parseColor("#FF"+styleOptions.substring(customIndex+9,customIndex+15));
				captionEdgeColor = Color.parseColor("#FF"+styleOptions.substring(customIndex+15,customIndex+21));
				captionBackgroundColor = Color.parseColor("#"+styleOptions.substring(customIndex+21,customIndex+23)+"000000");
			}
			if (styleOptions.contains("custom18-")) {
				int customIndex = styleOptions.indexOf("custom18");
				captionTextColor = Color.parseColor("#FF"+styleOptions.substring(customIndex+9,customIndex+15));
				captionEdgeColor = Color.parseColor("#FF"+styleOptions.substring(customIndex+15,customIndex+21));
				captionBackgroundColor = Color.parseColor("#"+styleOptions.substring(customIndex+21,customIndex+23)+"000000");
				subtitleScale = Integer.parseInt(styleOptions.substring(customIndex+23,customIndex+27), 16) / 100f;
			}
			// "nobox" is applied again after the custom colors, so its transparent background
			// overrides a custom alpha. A custom text color still replaces nobox's lighter grey.
			if (styleOptions.contains("nobox")) {
				captionBackgroundColor = 0x00000000;
			}
			// Resources.getFont needs API 26, so older devices keep the layout fonts.
			if (styleOptions.contains("f1font") && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
				Typeface f1Font = getResources().getFont(R.font.f1_regular);
				if (f1Font != null) {
					titleText.setTypeface(f1Font);
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					descriptionText.setTypeface(f1Font);
					descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
					clockText.setTypeface(f1Font);
					clockText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
				}
			}
		}
		// Without the "android" option, styles and sizes embedded in the subtitles are ignored and
		// the caption style built above is used with outlined edges. With it, the subtitle view
		// keeps its own styling.
		if ((styleOptions == null) || !styleOptions.contains("android")) {
			if (playerView.getSubtitleView() != null) {
				playerView.getSubtitleView().setApplyEmbeddedStyles(false);
				playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);// ignore sizes sent in the subtitle file
				playerView.getSubtitleView().setFractionalTextSize(0.0482f, true); // scale down a bit
				playerView.getSubtitleView().setStyle(new CaptionStyleCompat(captionTextColor, captionBackgroundColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, captionEdgeColor, Typeface.create("sans-serif", Typeface.NORMAL)));
			}
		}
		return true;
	}

	/**
	 * License requests use an HTTP factory built from drmSources on every call. Media data goes
	 * through one CacheDataSource factory stored in PlayerUtil and built once under a lock, so its
	 * upstream uses the drmSources of whichever call created it first. This activity also keeps
	 * its own reference after the first call.
	 */
	private MediaSource.Factory createMediaSourceFactory(String drmSources) {
		DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
		drmSessionManagerProvider.setDrmHttpDataSourceFactory(PlayerUtil.getHttpDataSourceFactory(this, drmSources, true));
		if (dataSourceFactory == null) {
			CacheDataSource.Factory cacheFactory;
			synchronized (PlayerUtil.class) {
				if (PlayerUtil.cacheDataSourceFactory == null) {
					Context applicationContext = getApplicationContext();
					DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(applicationContext,
						PlayerUtil.getHttpDataSourceFactory(applicationContext, drmSources, false));
					Cache cache = PlayerUtil.getDownloadCache(applicationContext);
					// A null write sink means the cache is only read and never filled by playback.
					// FLAG_IGNORE_CACHE_ON_ERROR makes a failing cache read fall back to upstream.
					PlayerUtil.cacheDataSourceFactory = new CacheDataSource.Factory()
						.setCache(cache)
						.setUpstreamDataSourceFactory(upstreamFactory)
						.setCacheWriteDataSinkFactory(null)
						.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
				}
				cacheFactory = PlayerUtil.cacheDataSourceFactory;
			}
			dataSourceFactory = cacheFactory;
		}
		// The live minimum offset is 90 * 256 = 23040 ms behind the live edge.
		return new DefaultMediaSourceFactory(this)
			.setDataSourceFactory(dataSourceFactory)
			.setDrmSessionManagerProvider(drmSessionManagerProvider)
			.setLiveMinOffsetMs(90 * 256)
			.setLiveMaxSpeed(1.0f)        // disable live speed adjustment
			.setLiveMinSpeed(1.0f);
	}

	/**
	 * Both dismiss callbacks clear the same flag, so either dialog's dismissal allows a new track
	 * dialog to open.
	 */
	private void clearDialogFlag(DialogInterface dialog) {
	    isShowingTrackSelectionDialog = false;
    }

	private void clearKeyDialogFlag(DialogInterface dialog) {
	    isShowingTrackSelectionDialog = false;
    }

	/**
	 * The player is released before resetting, so the state it saves is discarded and the new
	 * intent starts fresh. setIntent makes the next startPlayback from onStart or onResume read
	 * the new intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		releasePlayer();
		resetPlaybackState();
		setIntent(intent);
	}

    public void resetPlaybackState() {
        startAutoPlay = true;
        startItemIndex = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

	/**
	 * Returns an empty list, and finishes the activity, on a wrong action, disallowed cleartext
	 * traffic or an unsupported DRM scheme. A pending storage permission also returns empty but
	 * keeps the activity, and onRequestPermissionsResult later restarts playback.
	 */
	private List<MediaItem> buildMediaItems(Intent intent) {
		String action = intent.getAction();
		boolean actionIsListView = "com.peldalix.movian.drm.action.VIEW_LIST".equals(action);
		if (!actionIsListView && !"com.peldalix.movian.drm.action.VIEW".equals(action)) {
			showToast(getString(R.string.unexpected_intent_action, action));
			finish();
			return Collections.emptyList();
		}
		DownloadTracker downloadTracker;
		synchronized (PlayerUtil.class) {
			PlayerUtil.ensureDownloadManagerInitialized(/* context= */ this);
			downloadTracker = PlayerUtil.downloadTracker;
		}
		List<MediaItem> mediaItems = resolveMediaItems(intent, downloadTracker);
		// The first failing item stops the check and discards the whole list, including the
		// earlier valid items.
		for (int i = 0; i < mediaItems.size(); i++) {
			MediaItem mediaItem = mediaItems.get(i);
			if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
				showErrorResource(R.string.error_cleartext_not_permitted);
				finish();
				return Collections.emptyList();
			}
			if (Util.maybeRequestReadExternalStoragePermission(/* activity= */ this, mediaItem)) {
				// The player will be reinitialized if the permission is granted.
				return Collections.emptyList();
			}
			MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
			if (drmConfiguration != null) {
				if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
					showErrorResource(R.string.error_drm_unsupported_scheme);
					finish();
					return Collections.emptyList();
				}
			}
		}
		return mediaItems;
	}

	/**
	 * Builds one item per intent URI and replaces it with its download when one exists that has
	 * not failed.
	 */
	private static List<MediaItem> resolveMediaItems(Intent intent, DownloadTracker downloadTracker) {
		ArrayList<MediaItem> mediaItems = new  ArrayList<>();
		ArrayList<MediaItem> intentUris = new ArrayList<>();
		String action = intent.getAction();
		boolean actionIsListView = "com.peldalix.movian.drm.action.VIEW_LIST".equals(action);
		if (actionIsListView) {
			// Reads uri_0, uri_1 and so on, stopping at the first missing index, so a gap ends the
			// list. Each item's extras use the suffix "_i", while the single VIEW action uses the
			// intent data and no suffix.
			for (int i = 0; intent.hasExtra("uri_" + i); i++) {
				intentUris.add(IntentUtil.createMediaItemFromIntent(Uri.parse(intent.getStringExtra("uri_" + i)), intent, "_" + i));
			}
		} else {
			intentUris.add(IntentUtil.createMediaItemFromIntent(intent.getData(), intent, ""));
		}
		for (MediaItem mediaItem : intentUris) {
			Uri uri = mediaItem.localConfiguration.uri  ;
			Download download = downloadTracker.downloads.get(uri);
			DownloadRequest request = null;
			// Failed downloads are ignored, so the item streams from its own URI.
			if (download != null  &&   download.state != Download.STATE_FAILED) {
				request = download.request;
			}
			mediaItems.add(applyDownloadRequest(mediaItem, request));
		}
		return mediaItems;
	}

	/**
	 * Returns the item unchanged without a request. Otherwise it points the item at the downloaded
	 * content: id, URI, cache key, mime type and stream keys all come from the request.
	 */
	private static MediaItem applyDownloadRequest( MediaItem mediaItem,  DownloadRequest downloadRequest) {
		if (downloadRequest == null) {
			return mediaItem;
		}
		MediaItem.Builder builder = mediaItem.buildUpon();
		builder.setMediaId(downloadRequest.id)
			.setUri(downloadRequest.uri)
			.setCustomCacheKey(downloadRequest.customCacheKey)
			.setMimeType(downloadRequest.mimeType)
			.setStreamKeys(downloadRequest.streamKeys);
		// Copying the key set id lets the downloaded offline license be used instead of a new
		// license request.
		MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration ;
		if (drmConfiguration != null) {
			builder.setDrmConfiguration(
				drmConfiguration
					.buildUpon()
					.setKeySetId(downloadRequest.keySetId)
					.build());
		}
		return builder.build();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			startPlayback();
			if ( playerView != null) {
				playerView.onResume();
			}
		}
		if (clockText != null) {
			clockText.setText(new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
		}
		startTicks(1500);
	}

	@Override
	public void onResume() {
		// Full-screen flags are reapplied on each resume. Older APIs start playback here, and
		// newer ones do too whenever no player exists yet.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		super.onResume();
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M || (player == null)) {
			startPlayback();
			if ( playerView != null) {
				playerView.onResume();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
			if ( playerView != null) {
				playerView.onPause();
			}
			releasePlayer();
		}
	}
	@Override
	public void onStop() {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				if ( playerView != null) {
					playerView.onPause();
				}
				if ((player != null) && (player.getCurrentPosition() > 0) && ! canonicalUrl.equals("")) {
					Intent launchIntent = new Intent("com.peldalix.movian.action.RESTART_POS");
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.setComponent(ComponentName.unflattenFromString("com.peldalix.movian/.GLWActivity"));
					launchIntent.putExtra("canonical_url", canonicalUrl);
					if (player.getCurrentPosition() > (0.95 * player.getDuration())) {
						launchIntent.putExtra("resume_pos", 0);
					} else {
						launchIntent.putExtra("resume_pos", player.getCurrentPosition());
					}
					// Clearing the static fields keeps a later stop, red key or idle close from
					// sending the restart intent again.
					canonicalUrl = "";
					resumePositionMs = -1;
					startActivity(launchIntent);
				}
				releasePlayer();
			}
			// The session is released and the tick callbacks removed before the handlers are
			// nulled. Any RuntimeException is swallowed, so super.onStop still runs.
			if (mediaSession != null) {
				mediaSession.release();
			}
			mediaSession = null;
			if (updateHandler != null) {
				updateHandler.removeCallbacksAndMessages(null);
			}
			if (hideHandler != null) {
				hideHandler.removeCallbacksAndMessages(null);
			}
			updateHandler = null;
			hideHandler = null;
		} catch (RuntimeException iae) {
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		if ( (controlsRoot.getVisibility() == View.VISIBLE) ||
			(this.playerView.isControllerFullyVisible()) ||
			(bottomBar.getVisibility() == View.VISIBLE) ||
			(backgroundImage.getVisibility() == View.VISIBLE) ||
			(nextBackgroundImage.getVisibility() == View.VISIBLE)) {
			if ((backgroundImage.getVisibility() == View.VISIBLE) ||
				(nextBackgroundImage.getVisibility() == View.VISIBLE)) {
				this.updateDebugOverlay(0);
				playerView.showController();
			} else {
				playerView.hideController();
				this.setBottomBarVisibility(View.GONE);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			// Empty results are triggered if a permission is requested while another request was already pending and can be safely ignored in this case.
			return;
		}
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPlayback();
		} else {
			showErrorResource(R.string.storage_permission_denied);
			finish();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState(outState);
		saveTrackParameters();
		saveSelectionState();
		outState.putBundle("track_selection_parameters", trackSelectionParameters.toBundle());
		outState.putBoolean("auto_play", startAutoPlay);
		outState.putInt("item_index", startItemIndex);
		outState.putLong("position", startPosition);
	}

	/**
	 * Negative content positions are clamped to 0 so the restore point is never negative.
	 */
	private void saveSelectionState() {
	    if (player != null) {
			startAutoPlay = player.getPlayWhenReady();
			startItemIndex = player.getCurrentMediaItemIndex();
			startPosition = Math.max(0, player .getContentPosition());
        }
    }

	private void saveTrackParameters() {
	    if (player != null) {
			trackSelectionParameters = player.getTrackSelectionParameters();
        }
    }

	/**
	 * Refreshes overlay text for the current item. programText is used only for item 0, and
	 * artwork is reloaded only when its URL changes. canonicalUrl is taken from the current item's
	 * conductor field.
	 */
	private void updateNowPlaying() {
		MediaItem currentItem = (player == null) ? null : player.getCurrentMediaItem();
		if (currentItem == null) {
			return;
		}
		titleText.setText(currentItem.mediaMetadata.title);
		if (!programText.isEmpty() && player.getCurrentMediaItemIndex() == 0) {
			descriptionText.setText(programText);
		} else {
			descriptionText.setText(currentItem.mediaMetadata.description);
		}
		if (currentItem.mediaMetadata.artworkUri != null) {
			if (!String.valueOf(currentItem.mediaMetadata.artworkUri).equals(artworkUrl)) {
				artworkUrl = String.valueOf(currentItem.mediaMetadata.artworkUri);
				new ArtworkLoadTask(topImage).execute(artworkUrl);
			}
		} else {
			topImage.setVisibility(View.GONE);
			artworkUrl = "";
		}
		// With canonicalUrl set, a later startPlayback seeks the first item to position 0.
		resumePositionMs = 0;
		CharSequence conductor = currentItem.mediaMetadata.conductor;
		if (conductor != null) {
			canonicalUrl = conductor.toString();
		} else {
			canonicalUrl = "";
		}
		if ( (player != null) && (player.getCurrentMediaItemIndex() != sessionItemIndex)) {
			sessionItemIndex = player.getCurrentMediaItemIndex();
			updateMediaSession(currentItem);
		}
	}

	public static void updateNowPlayingFor(PlayerActivity activity) {
		activity.updateNowPlaying();
	}

	/**
	 * All three static fields are shared by every instance in the process. resizeMode starts at 0,
	 * which is RESIZE_MODE_FIT, and keeps the aspect choice across activities.
	 */
	private boolean isShowingTrackSelectionDialog;
	private static String canonicalUrl = "";
	private static long resumePositionMs = -1L;
	private static int resizeMode;

	/**
	 * Static adapters used as dialog dismiss callbacks, so the dialog clears the flag on the
	 * activity that opened it.
	 */
	public static void dismissTrackDialog(PlayerActivity activity, DialogInterface di) {
		activity.clearDialogFlag(di);
	}

	public static void dismissKeyTrackDialog(PlayerActivity activity, DialogInterface di) {
		activity.clearKeyDialogFlag(di);
	}

	@SuppressLint({"InlinedApi", "VisibleForTests"})
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	private void showErrorResource(int messageId) {
		showToast(getString(messageId));
	}

	public static void showErrorResourceFor(PlayerActivity playerActivity, int messageId) {
		playerActivity.showErrorResource(messageId);
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event) {
		String modelAndBrand;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE) || (event.getKeyCode() == 4062)) {
			// show the background slideshow right away
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// 41 is just above the idle threshold of 40, so later ticks keep the slideshow
				// running. Both down and up events are consumed.
				idleTicks = 41;
				this.updateDebugOverlay(1);
			}
			return true;
		}
		// Red stops the ticks, sends the restart intent when applicable and closes the activity on
		// key down.
		if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (updateHandler != null) {
					updateHandler.removeCallbacksAndMessages(null);
				}
				if (hideHandler != null) {
					hideHandler.removeCallbacksAndMessages(null);
				}
				if ((player != null) && (player.getCurrentPosition() > 0) && ! canonicalUrl.equals("")) {
					Intent launchIntent = new Intent("com.peldalix.movian.action.RESTART_POS");
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.setComponent(ComponentName.unflattenFromString("com.peldalix.movian/.GLWActivity"));
					launchIntent.putExtra("canonical_url", canonicalUrl);
					if (player.getCurrentPosition() > (0.95 * player.getDuration())) {
						launchIntent.putExtra("resume_pos", 0);
					} else {
						launchIntent.putExtra("resume_pos", player.getCurrentPosition());
					}
					canonicalUrl = "";
					resumePositionMs = -1;
					startActivity(launchIntent);
				}
				finish();
			}
			return true;
		}
		// While the slideshow is shown, the back down event is swallowed. Its up event then
		// reaches updateDebugOverlay(0) and hides the slideshow without leaving.
		if (screensaverShown && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return true;
		}
		this.updateDebugOverlay(0);
		// Opens the track dialog only when none is open and it would have content. The flag stays
		// set until the dismiss callback clears it.
		if (((event.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT) || (event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW))
				&& !isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(player)) {
			isShowingTrackSelectionDialog = true;
			TrackSelectionDialog.createForPlayer(player, dialog -> dismissKeyTrackDialog(this, dialog))
				.show(getSupportFragmentManager(), /* tag= */ null);
			return true;
		}
		// DPAD_UP changes item only while the controller is not fully visible, so it can still
		// move focus inside the shown controls. The controller then stays for 2000 ms.
		if (((event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) || ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) && !playerView.isControllerFullyVisible()))
				&& (player != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.player.seekToNextMediaItem();
			playerView.showController();
			playerView.setControllerShowTimeoutMs(2000);
			return true;
		}
		if ((event.getKeyCode() == 4099) && (player != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			togglePlayback(player);
			return true;
		}
		// The green key cycles resize modes. For example, ZOOM (4) becomes 5, which is past ZOOM,
		// so it wraps to FIT (0).
		if ((event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			resizeMode++;
			if (resizeMode > AspectRatioFrameLayout.RESIZE_MODE_ZOOM) { resizeMode= AspectRatioFrameLayout.RESIZE_MODE_FIT;}
			playerView.setResizeMode(resizeMode);
			return true;
		}
		// Toggles the overlay without animating the subtitle padding, and sets the controller
		// timeout to 8000 ms.
		if (((event.getKeyCode() == KeyEvent.KEYCODE_INFO) || (event.getKeyCode() == 4020)) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			animateSubtitlePadding = false;
			if (controlsRoot.getVisibility() != View.VISIBLE) {
				this.setControlsVisibility(View.VISIBLE);
			} else {
				this.setControlsVisibility(View.GONE);
			}
			playerView.setControllerShowTimeoutMs(8000);
			return true;
		}
		if (((event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) || ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) && !playerView.isControllerFullyVisible()))
				&& (player != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			this.player.seekToPreviousMediaItem();
			playerView.showController();
			playerView.setControllerShowTimeoutMs(2000);
			return true;
		}
		// Right seeks forward 60 s and left seeks back 20 s, only when the controller is not fully
		// visible and the item is seekable. The bottom bar is shown and scheduled to hide after
		// 5000 ms, and up events are consumed too.
		if (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
				&& (player != null) && !playerView.isControllerFullyVisible() && player.isCurrentMediaItemSeekable()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.player.seekTo(this.player.getCurrentMediaItemIndex(), this.player.getCurrentPosition() + 60000);
				this.setBottomBarVisibility(View.VISIBLE);
				this.scheduleBottomBarHide(5000);
			}
			return true;
		}
		if (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND))
				&& (player != null) && !playerView.isControllerFullyVisible() && player.isCurrentMediaItemSeekable()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.player.seekTo(this.player.getCurrentMediaItemIndex(), this.player.getCurrentPosition() - 20000);
				this.setBottomBarVisibility(View.VISIBLE);
				this.scheduleBottomBarHide(5000);
			}
			return true;
		}
		// Opens the system settings. The component is chosen by matching substrings in the
		// uppercased model and brand.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Intent intent;
			modelAndBrand = TextUtils.concat(Build.MODEL, Build.BRAND).toString().toUpperCase();
			if ((modelAndBrand.indexOf("COSMOS") >= 0) || modelAndBrand.indexOf("VESTEL") >= 0)  {
				intent = new Intent(Settings.ACTION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.MainSettings"));
				startActivity(intent);
			} else if ((modelAndBrand.indexOf("SONY") >= 0) || (modelAndBrand.indexOf("BRAVIA") >= 0)) {
				intent = new Intent("android.tv.settings");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/com.sony.dtv.settings.MainSettings"));
				startActivity(intent);
			} else {
				intent = new Intent("android.tv.settings");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(ComponentName.unflattenFromString("com.android.tv.settings/.MainSettings"));
				startActivity(intent);
			}
			return true;
		}
		// If the event was not handled then see if the player view can handle it as a media key event.
		return  playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	/**
	 * Plays when idle, ended or paused, and pauses otherwise.
	 */
	private void togglePlayback(Player player) {
		int playbackState = player.getPlaybackState();
		if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !player.getPlayWhenReady()) {
			resumePlayback(player);
		} else {
			pausePlayer(player);
		}
	}

	/**
	 * An idle player is prepared first. An ended one is moved to the default position of its
	 * current item before play.
	 */
	private void resumePlayback(Player player) {
		int playbackState = player.getPlaybackState();
		if (playbackState == Player.STATE_IDLE) {
			player.prepare();
		} else if (playbackState == Player.STATE_ENDED) {
			seekPlayer(player, player.getCurrentMediaItemIndex(), C.TIME_UNSET);
		}
		player.play();
	}

	private void seekPlayer(Player player, int itemIndex, long positionMs) {
		player.seekTo(itemIndex, positionMs);
	}

	private void pausePlayer(Player player) {
		player.pause();
	}

	public static Tracks getTracks(PlayerActivity activity) {
		return activity.lastSeenTracks;
	}

	@Override
	public void onUserLeaveHint() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			if (pipSupported) {
				enterPictureInPictureMode();
			}
		}
	}

	/**
	 * Enabled only when a player exists and the track dialog would have content. It is called on
	 * every state and tracks change.
	 */
	private void updateTracksButton() {
	    selectTracksButton.setEnabled(player != null && TrackSelectionDialog.willHaveContent(player));
	}

	public static void updateTracksButtonFor(PlayerActivity activity) {
		activity.updateTracksButton();
	}

	/**
	 * cmd 0 means user activity and any other value means show or advance. Without the slideshow,
	 * activity resets the count. With the slideshow shown, advance changes the image only on
	 * multiples of 20 ticks, and activity hides it. Otherwise the slideshow is shown and the first
	 * image loaded.
	 */
	private void updateDebugOverlay(int cmd) {
		if (! screensaverShown && (cmd == 0)) {
			idleTicks = 0;
			return;
		}
		if (screensaverShown && (cmd != 0)) {
			if (idleTicks%20 == 0) {
				cycleBackground();
			}
			return;
		}
		if (cmd ==0) {
			screensaverShown = false;
			// -2 delays the next slideshow by two extra ticks, so it needs 43 ticks to pass 40
			// again.
			idleTicks = -2;
			backgroundImage.setVisibility(View.GONE);
			nextBackgroundImage.setVisibility(View.GONE);
			findViewById(R.id.debug_background).setVisibility(View.GONE);
			return;
		}
		screensaverShown = true;
		cycleBackground();
		findViewById(R.id.debug_background).setVisibility(View.VISIBLE);
		clockText.setVisibility(View.VISIBLE);
		clockText.setAlpha(1.0f);
	}

	/**
	 * Starts the periodic tick. Each run calls tick, which reposts the same
	 * runnable every wait ms. Old callbacks are removed first so only one tick chain exists.
	 */
	private void startTicks(long wait) {
		try {
			if (this.updateHandler == null) {
				updateHandler = new Handler();
			}
			if (this.updateHandler != null) {
				updateHandler.removeCallbacksAndMessages(null);
				updateRunnable = () -> tick(wait);
				updateHandler.postDelayed(updateRunnable, wait);
			}
		} catch (RuntimeException iae) {
		}
	}

	/**
	 * Runs from hideHandler, so the handler is non-null here. Removing its callbacks drops any
	 * other pending hide.
	 */
	private void hideBottomBar() {
		hideHandler.removeCallbacksAndMessages(null);
		this.setBottomBarVisibility(View.GONE); // quickly hide debug overlay bottom bar
	}

	/**
	 * The periodic tick. It refreshes progress, counts idleTicks and
	 * reposts itself. It throws if updateHandler was nulled in onStop while a tick was already
	 * running.
	 */
	private void tick(long wait) {
		// Removing before reposting keeps a single tick chain even if startTicks also posted one.
		this.updateHandler.removeCallbacksAndMessages(null);
		this.updateProgress();
		this.idleTicks++;
		this.updateHandler.postDelayed(updateRunnable, wait);
	}

	/**
	 * Swallows any RuntimeException from the animation, so a failed overlay change does not stop
	 * key or listener handling.
	 */
	private void setControlsVisibility(final int visibility) {
		try {
			animateControls(visibility);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Each call replaces the pending hide, so repeated seeks keep the bar up until 5000 ms after
	 * the last one.
	 */
	private void scheduleBottomBarHide(long delayMs) {
		// Schedule hiding of the overlay after a delay
		try {
			if (hideHandler == null) {
				hideHandler = new Handler();
			}
			if (hideHandler != null) {
				hideHandler.removeCallbacksAndMessages(null);
				hideBottomBarRunnable = () -> hideBottomBar();
				hideHandler.postDelayed(hideBottomBarRunnable, delayMs);
			}
		} catch (RuntimeException iae) {
		}
	}

	private void animateControls(final int visibility) {
		// Convert dp to pixels
		final int paddingInPixelsWhenVisible = (int) (84 * Resources.getSystem().getDisplayMetrics().density);
		final int paddingInPixelsWhenGone = (int) (36 * Resources.getSystem().getDisplayMetrics().density);
		if (visibility == View.VISIBLE) {
			// The description is shown only when it has more than 3 characters.
			if (descriptionText.getText().length() > 3) {
				descriptionText.setVisibility(View.VISIBLE);
			} else {
				descriptionText.setVisibility(View.GONE);
			}
			// Quickly hide debug overlay bottom bar
			bottomBar.setVisibility(View.GONE);
			if (this.playerView.isControllerFullyVisible()) {
				updateControlVisibility(visibility);
			}
		}
		updateDebugOverlay(0);
		// control state change has to be animated now
		if (visibility != controlsRoot.getVisibility()) {
			ValueAnimator animator = ValueAnimator.ofFloat(1, 0);  // fade out
			if (visibility == View.VISIBLE) {
				animator = ValueAnimator.ofFloat(0, 1);  // fade in
			}
			ValueAnimator.setFrameDelay(50);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(animation -> onControlsAnimationUpdate(paddingInPixelsWhenVisible, paddingInPixelsWhenGone, animation));

			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (controlsRoot != null) {
						controlsRoot.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
					}
					if (clockText != null) {
						clockText.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
					}
					if (subtitleView != null) {
						// Make sure the view is in its final padding state after the animation
						int targetBottomPadding = paddingInPixelsWhenGone;
						if (playerView != null && playerView.isControllerFullyVisible()) {
							targetBottomPadding = paddingInPixelsWhenVisible;
						}
						subtitleView.setPadding(0, 0, 0, targetBottomPadding);
						// Re-enable the animated subtitle padding
						setSubtitlePaddingFor(PlayerActivity.this, true);
					}
				}
			});

			controlsAnimator = new AnimatorSet();
			controlsAnimator.setDuration(250);
			controlsAnimator.play(animator);
			controlsAnimator.start();
		}
		this.updateProgress();
		// VISIBLE is applied at once so the fade-in can be seen. GONE waits for the animation end
		// listener.
		if (visibility == View.VISIBLE) {
			controlsRoot.setVisibility(visibility);
			clockText.setVisibility(visibility);
		}
	}

	/**
	 * In portrait, the seek buttons and time texts are hidden whatever is requested, and the
	 * aspect button is hidden only while the PiP button shows.
	 */
	private void updateControlVisibility(int visibility) {
		if (playerView.getWidth() < playerView.getHeight()) {
			// portrait layout: hide seek buttons and times
			findViewById(R.id.exo_rew_with_amount).setVisibility(View.GONE);
			findViewById(R.id.exo_ffwd_with_amount).setVisibility(View.GONE);
			findViewById(R.id.exo_duration).setVisibility(View.GONE);
			findViewById(R.id.exo_position).setVisibility(View.GONE);
			if (pipButton.getVisibility() == View.VISIBLE) {
				aspectButton.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.exo_rew_with_amount).setVisibility(visibility);
			findViewById(R.id.exo_ffwd_with_amount).setVisibility(visibility);
			findViewById(R.id.exo_duration).setVisibility(visibility);
			findViewById(R.id.exo_position).setVisibility(visibility);
			aspectButton.setVisibility(visibility);
		}
	}

	/**
	 * Called every animation frame with alpha going from 0 to 1 or the reverse. It sets the
	 * overlay and clock alpha.
	 */
	private void onControlsAnimationUpdate(int paddingInPixelsWhenVisible, int paddingInPixelsWhenGone, ValueAnimator animation) {
		// Update the alpha value
		float alpha = (float) animation.getAnimatedValue();

		if (controlsRoot != null) {
			controlsRoot.setAlpha(alpha);
		}
		if (clockText != null) {
			clockText.setAlpha(alpha);
		}
		if (subtitleView != null && animateSubtitlePadding) {
			// Padding follows alpha linearly. At density 2.0 and alpha 0.5 it is 72 + 96 * 0.5 =
			// 120 px.
			// Calculate interpolated padding
			int interpolatedPadding = (int) ((paddingInPixelsWhenVisible - paddingInPixelsWhenGone) * alpha) + paddingInPixelsWhenGone;
			subtitleView.setPadding(0, 0, 0, interpolatedPadding);
		}
	}

	/**
	 * Static setter used by the animation end listener. It returns its argument.
	 */
	public static boolean setSubtitlePaddingFor(PlayerActivity playerActivity, boolean b) {
		playerActivity.animateSubtitlePadding = b;
		return b;
	}

	@SuppressLint("SetTextI18n")
	private void updateProgress() {
		Player currentPlayer = this.player;
		int playbackState;
		if ((currentPlayer != null) && (currentPlayer.getDuration() > 0) && (this.progressBar != null)) {
			// Program progress uses wall-clock time for item 0. For a 3600000 ms program with
			// 900000 ms elapsed, the bar is at 0.25 * 7200 = 1800.
			if (programStartMs > 0 && programEndMs > 0 && programEndMs != programStartMs && currentPlayer.getCurrentMediaItemIndex() == 0) {
				long timeNow = System.currentTimeMillis();
				this.progressBar.setProgress((int) ((float)(timeNow - programStartMs)/(programEndMs - programStartMs) * 7200.0f));
			} else {
				// Position progress is computed in long arithmetic. Thirty minutes into a
				// sixty-minute item gives 3600 of 7200.
				this.progressBar.setProgress((int) (7200 * this.player.getCurrentPosition() / this.player.getDuration()));
			}
			this.bottomProgressBar.setProgress((int) (7200 * this.player.getCurrentPosition() / this.player.getDuration()));
			this.positionText.setText(Util.getStringForTime(formatBuilder, formatter, this.player.getCurrentPosition()));
			this.durationText.setText(Util.getStringForTime(formatBuilder, formatter, this.player.getDuration()));
		} else if (this.progressBar != null) {
			this.progressBar.setProgress(7200);
			this.bottomProgressBar.setProgress(7200);
			this.positionText.setText("--:--");
			this.durationText.setText("--:--");
		}
		int w = playerView.getWidth();
		int h = playerView.getHeight();
		if (w != this.lastViewWidth) {
			this.lastViewWidth = w;
			updateControlVisibility(findViewById(R.id.exo_play_pause).getVisibility());
			if (playerView.getSubtitleView() != null) {
				// Portrait uses 0.0271125 and landscape 0.0482 of the view height, each multiplied
				// by subtitleScale.
				if (w < h) {
					playerView.getSubtitleView().setFractionalTextSize(0.0271125f * subtitleScale, true);
				} else {
					playerView.getSubtitleView().setFractionalTextSize(0.0482f * subtitleScale, true);
				}
			}
		}
		if (this.player == null) {
			playbackState = ExoPlayer.STATE_IDLE;
		} else {
			playbackState = this.player.getPlaybackState();
		}
		// && binds tighter than ||, so this branch runs when a player exists and is not playing,
		// or whenever the slideshow is shown. A null player without the slideshow resets the
		// count.
		if (( this.player != null) && ! this.player.isPlaying() || screensaverShown) {
			// show the background slideshow after a while without playback
			if ((this.idleTicks > 40) && ( ! screensaverShown || this.idleTicks%20 == 0)) {
				this.updateDebugOverlay(1);
			}
			if (this.idleTicks == 600) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if (this.idleTicks == 1200) {
				// Prevent further run
				if (this.updateHandler != null) {
					updateHandler.removeCallbacksAndMessages(null);
				}
				if (hideHandler != null) {
					hideHandler.removeCallbacksAndMessages(null);
				}
				if ((player != null) && (player.getCurrentPosition() > 0) && ! canonicalUrl.equals("")) {
					Intent launchIntent = new Intent("com.peldalix.movian.action.RESTART_POS");
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.setComponent(ComponentName.unflattenFromString("com.peldalix.movian/.GLWActivity"));
					launchIntent.putExtra("canonical_url", canonicalUrl);
					if (player.getCurrentPosition() > (0.95 * player.getDuration())) {
						launchIntent.putExtra("resume_pos", 0);
					} else {
						launchIntent.putExtra("resume_pos", player.getCurrentPosition());
					}
					canonicalUrl = "";
					resumePositionMs = -1;
					startActivity(launchIntent);
				}
				finish();
				return;
			}
		} else {
			this.idleTicks = 0;
		}
		// Acts only on state changes. Idle or ended states clear keep-screen-on, and any other
		// state sets it. Idle hides the controller, and ended closes the activity on API 24 and
		// up.
		if (lastPlaybackState != playbackState) {
			lastPlaybackState = playbackState;
			Window window = getWindow();
			if (window != null) {
				if (playbackState == ExoPlayer.STATE_IDLE || playbackState == ExoPlayer.STATE_ENDED) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (playbackState == ExoPlayer.STATE_ENDED) {
						// playback has ended: close the player
						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
							if (updateHandler != null) {
								updateHandler.removeCallbacksAndMessages(null);
							}
							if (hideHandler != null) {
								hideHandler.removeCallbacksAndMessages(null);
							}
							finish();
							return;
						}
					} else {
						playerView.hideController();
					}
				} else {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
		if (clockText != null) {
			clockText.setText(new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
		}
	}

	/**
	 * Refreshes progress first, so the bar shows current values when it appears.
	 */
	private void setBottomBarVisibility(final int visibility) {
		this.updateProgress();
		bottomBar.setVisibility(visibility);
	}

	@Override
	public void onVisibilityChanged( int visibility) {
		updateNowPlaying();
		this.setControlsVisibility(visibility);
	}

	@Override
	public void onClick(View view) {
		if (view == selectTracksButton &&
			(! isShowingTrackSelectionDialog) && TrackSelectionDialog.willHaveContent(player)) {
			isShowingTrackSelectionDialog = true;
			TrackSelectionDialog.createForPlayer(player, dialog -> dismissTrackDialog(this, dialog))
				.show(getSupportFragmentManager(), /* tag= */ null);
		}
		if ((view == pipButton) && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
			this.updateDebugOverlay(0);
			this.setControlsVisibility(View.GONE);
			enterPictureInPictureMode();
		}
		if (view == aspectButton) {
			resizeMode++;
			if (resizeMode > AspectRatioFrameLayout.RESIZE_MODE_ZOOM) { resizeMode= AspectRatioFrameLayout.RESIZE_MODE_FIT;}
			playerView.setResizeMode(resizeMode);
		}
	}

	private void cycleBackground() {
		ImageView nextImageView; // the next image to display - can be backgroundImage or nextBackgroundImage
		ImageView prevImageView; // the image currently displayed - can be backgroundImage or nextBackgroundImage

		// decide which view fades out and which one fades in
		// backgroundImage fades out when (backgroundIndex & 1) == 0.
        if ((backgroundIndex & 1) == 0) {
			prevImageView = backgroundImage;
			nextImageView = nextBackgroundImage;
		} else {
			prevImageView = nextBackgroundImage;
			nextImageView = backgroundImage;
		}
		// load the next image into the view that fades in.

		String bingArchiveName = "https://images.example/bing/?id=";
		// The request uses the index before the increment below. The image loads asynchronously
		// while the crossfade starts at once, so the incoming view can show its previous bitmap
		// until the download finishes.
		new BackgroundLoadTask(nextImageView).execute(bingArchiveName + backgroundIndex);
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		ValueAnimator.setFrameDelay(50);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> crossfadeBackgrounds(prevImageView, nextImageView, animation));
		nextImageView.setVisibility(View.VISIBLE);
		prevImageView.setVisibility(View.VISIBLE);
		// Wraps 63 to 0, so the requests cycle through 64 indices and the parity alternates the
		// two views.
		backgroundIndex =  (backgroundIndex + 1) & 63;
		backgroundAnimator = new AnimatorSet();
		backgroundAnimator.setDuration(2000);
		backgroundAnimator.play(animator);
		backgroundAnimator.start();
	}

	/**
	 * Moves alpha in opposite directions, so at fraction 0.25 the outgoing view is at 0.75 and the
	 * incoming one at 0.25.
	 */
	private static void crossfadeBackgrounds(ImageView prevImageView, ImageView nextImageView, ValueAnimator animation) {
		float fraction = (float) animation.getAnimatedValue();
		prevImageView.setAlpha(1 - fraction);
		nextImageView.setAlpha(fraction);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (updateHandler != null) {
				updateHandler.removeCallbacksAndMessages(null);
			}
			if (hideHandler != null) {
				hideHandler.removeCallbacksAndMessages(null);
			}
			updateHandler = null;
			hideHandler = null;
		} catch (RuntimeException iae) {
		}
	}

}
