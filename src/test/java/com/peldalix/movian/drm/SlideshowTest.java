/*
 * Checks the idle slideshow: once the paused player has sat long enough, pictures fetched over
 * https fade in over it, and keys dismiss or reopen it. The https fetches are answered by a URL
 * handler that logs each address to pictures and returns the PNG bytes.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.AnimatorSet;
import android.view.KeyEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlideshowTest extends PlayerTestBase {
	/** The slideshow's pictures come over https, which this machine cannot reach: each is answered with PNG. */
	static final List<String> pictures = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void answerHttps() {
		// The factory can be set only once per JVM, and a second call throws. Returning null for
		// other protocols keeps the default handlers for them, including the one for the local
		// http server.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				pictures.add(url.toString());
				return new URLConnection(url) {
					@Override
					public void connect() {}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(PNG);
					}
				};
			}
		});
	}

	@Test
	public void idlePlayerCrossFadesPicturesUntilAKeyAndBackClosesBeforeLeaving() {
		PlayerActivity activity = startPaused(view("/slides.wav", "Slides", null), 0);
		View slideshow = activity.findViewById(R.id.debug_background);
		// idle rather than advance, since the player is paused: at 58.5 s the slideshow must still
		// be hidden, and by 64.5 s it must show.
		idle(39 * 1500);
		assertEquals(View.GONE, slideshow.getVisibility());
		idle(6000);
		assertEquals(View.VISIBLE, slideshow.getVisibility());
		advanceUntil(() -> activity.nextBackgroundImage.getDrawable() != null);
		// After 2 s the crossfade must have ended with the incoming picture fully shown.
		idle(2000);
		assertEquals(1f, activity.nextBackgroundImage.getAlpha(), 0f);
		assertEquals(0f, activity.backgroundImage.getAlpha(), 0f);
		assertTrue(pictures.toString(), pictures.contains("https://images.example/bing/?id=0"));
		// A further 30 s must bring the next picture, id=1.
		idle(20 * 1500);
		advanceUntil(() -> pictures.contains("https://images.example/bing/?id=1"));
		// the second crossfade runs alone, not with the first again
		assertEquals(1, ((AnimatorSet) ReflectionHelpers.getField(activity, "backgroundAnimator")).getChildAnimations().size());
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, slideshow.getVisibility());

		press(activity, KeyEvent.KEYCODE_PROG_BLUE);
		assertEquals(View.VISIBLE, slideshow.getVisibility());
		press(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, slideshow.getVisibility());
		// The first Back after closing the slideshow only hides the controls; 500 ms later a
		// further Back finishes the activity.
		press(activity, KeyEvent.KEYCODE_BACK);
		idle(500);
		assertTrue(!activity.isFinishing() && !activity.playerView.isControllerFullyVisible() && activity.bottomBar.getVisibility() == View.GONE);
		idle(500);
		press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}
}
