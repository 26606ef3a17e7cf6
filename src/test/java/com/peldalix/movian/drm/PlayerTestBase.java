/*
 * Gives the player tests a local HTTP server and helpers that launch PlayerActivity and drive
 * Robolectric's main looper. startServer must run before url, view or any launch, because the port
 * is known only once the server is bound. Every request is logged into requests and answered by
 * its path suffix. startPausedController pauses and seeks the player between start and resume,
 * then steps the looper until the player is ready. advance, idle and advanceUntil are the only
 * ways the tests move the clock.
 */
package com.peldalix.movian.drm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Serves media on 127.0.0.1 and drives the activity's clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	/**
	 * Intent action that view() puts on every launch intent.
	 */
	static final String VIEW = "com.peldalix.movian.drm.action.VIEW";
	static final String VIEW_LIST = "com.peldalix.movian.drm.action.VIEW_LIST";
	static HttpServer server;
	/** Each request as "path|header: value|...". */
	static final List<String> requests = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back from getAddress();
		// backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			StringBuilder request = new StringBuilder(path);
			// Only the first value of each header is recorded, joined to the path with '|' between
			// entries.
			exchange.getRequestHeaders().forEach((name, values) -> request.append('|').append(name).append(": ").append(values.get(0)));
			requests.add(request.toString());
			// Chosen by suffix alone, so segment7.mp3 from the live playlist gets MP3 and any
			// unknown path gets the two bytes "ok".
			byte[] body = path.endsWith(".wav") ? WAV : path.endsWith(".m3u8") ? LIVE : path.endsWith(".mp3") ? MP3 : path.endsWith(".png") ? PNG : "ok".getBytes();
			// A path containing "missing" gets 404 with length -1, which tells HttpServer there is
			// no body; every other reply declares its full length up front.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
			try {
				exchange.getResponseBody().write(body);
			} catch (IOException e) {
				// the player closed the connection
			}
			// Closing ends the exchange even when the write above failed.
			exchange.close();
		});
		// A cached pool serves several player connections at once, which is why requests is a
		// CopyOnWriteArrayList that the test thread can read safely while handlers add to it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		// Stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Ten minutes of mono 16-bit PCM silence at 8 kHz. */
	static final byte[] WAV = wav(600);
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes), silent: no decoder here takes them. */
	static final byte[] MP3 = new byte[417 * 100];

	static {
		// One 417-byte frame per step, 100 frames in all; only the first three bytes of each frame
		// are set and the rest stay zero.
		for (int frame = 0; frame < MP3.length; frame += 417) {
			MP3[frame] = (byte) 0xFF;
			MP3[frame + 1] = (byte) 0xFB;
			MP3[frame + 2] = (byte) 0x90;
		}
	}

	/** A live HLS playlist (no end tag) of 40 segments of MP3 frames, 104 s in all. */
	static final byte[] LIVE = live();

	private static byte[] live() {
		// Without #EXT-X-ENDLIST the player treats the playlist as live; a target duration of 3 is
		// the whole-second ceiling of each 2.612 s segment.
		StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
		for (int segment = 0; segment < 40; segment++) {
			// Segment URIs are relative, so they resolve against the playlist's URL and reach the
			// .mp3 branch of the server; 40 × 2.612 s = 104.48 s.
			playlist.append("#EXTINF:2.612,\nsegment").append(segment).append(".mp3\n");
		}
		return playlist.toString().getBytes();
	}

	private static byte[] wav(int seconds) {
		// 8000 samples/s × 2 bytes = 16000 bytes per second, so wav(600) carries 9,600,000 bytes
		// of zeros after the 44-byte header.
		int data = seconds * 16000;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
		// plus the data. The fmt chunk gives PCM format 1, one channel, 8000 Hz, 16000 bytes/s,
		// block align 2 and 16 bits.
		header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header.array());
		out.writeBytes(new byte[data]);
		return out.toByteArray();
	}

	static Intent view(String path, String title, String description) {
		return new Intent(VIEW, Uri.parse(url(path))).putExtra("title", title).putExtra("description", description);
	}

	static ActivityController<PlayerActivity> start(Intent intent) {
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	/**
	 * Starts the intent paused before it is resumed, as this host's audio output would otherwise
	 * race through the stream, and waits until its first item is ready at the given position
	 * (C.TIME_UNSET keeps the one the intent gives).
	 */
	static PlayerActivity startPaused(Intent intent, long positionMs) {
		return startPausedController(intent, positionMs).get();
	}

	static ActivityController<PlayerActivity> startPausedController(Intent intent, long positionMs) {
		// Only create and start run here, so the pause and seek below take effect before the
		// activity resumes and playback could begin.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).create().start();
		PlayerActivity activity = controller.get();
		activity.player.pause();
		// C.TIME_UNSET skips the seek and leaves whatever start position the intent set.
		if (positionMs != C.TIME_UNSET) {
			activity.player.seekTo(positionMs);
		}
		controller.postCreate(null).resume().visible();
		// Throws after 30 s of real time if the player never reaches STATE_READY.
		advanceUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
		return controller;
	}

	static void press(PlayerActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static String text(PlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Advances the main looper in 10 ms steps, letting the player's threads run between them. */
	static void advance(long ms) {
		// Rounds up to whole steps: advance(5) still moves 10 ms, and advance(5100) takes 510
		// steps with about 510 ms of real sleep.
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			sleep();
		}
	}

	/** Moves the main clock at once, for waits while the player is paused. */
	static void idle(long ms) {
		// Nothing sleeps here, so the player's background threads get no real time; use advance
		// when they must make progress.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Advances until the condition holds, for at most 30 s of real time. */
	static void advanceUntil(BooleanSupplier condition) {
		long deadline = System.nanoTime() + 30_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("condition not reached");
			}
			// The condition is tested before each 10 ms step, so a condition that already holds
			// moves no time.
			advance(10);
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it; advance's loop carries
			// on regardless.
			Thread.currentThread().interrupt();
		}
	}
}
