/*
 * Tests the on-screen overlay: the programme line and progress bar derived from a DRMPTS marker in
 * the description, the caption style and fonts set by the writer extra, and the artwork image.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

public class OverlayTest extends PlayerTestBase {
	@Test
	public void programmeLineShowsItsTimesAndTheTopBarFollowsTheWallClock() {
		// Epoch seconds: the programme starts 900 s before now and ends an hour after its start.
		long start = System.currentTimeMillis() / 1000 - 900;
		long end = start + 3600;
		PlayerActivity activity = startPaused(new Intent(VIEW_LIST).putExtra("uri_0", url("/programme.wav")).putExtra("title_0", "Sport")
			.putExtra("description_0", "Match of the day - DRMPTS:" + String.format("%010d%010d", start, end))
			.putExtra("uri_1", url("/film.wav")).putExtra("description_1", "A quiet film"), 0);
		SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
		assertEquals(hours.format(start * 1000) + " - " + hours.format(end * 1000) + "  Match of the day", activity.descriptionText.getText().toString());
		// Lets the periodic overlay update run before the bar is read. The accepted range allows
		// for the wall clock moving during the test.
		advance(1600);
		int progress = activity.progressBar.getProgress();
		assertTrue(String.valueOf(progress), progress >= 1800 && progress < 1900);

		// the next item shows its own text, and the bar its position
		press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
		advanceUntil(() -> activity.player.getCurrentMediaItemIndex() == 1 && activity.player.getPlaybackState() == Player.STATE_READY);
		advance(1600);
		assertEquals("A quiet film", activity.descriptionText.getText().toString());
		// Item 1 has no marker, so the bar follows the playback position instead, which reads 0
		// here.
		assertEquals(0, activity.progressBar.getProgress());
	}

	@Test
	public void writerFieldSetsTheCaptionStyle() {
		// The expected colours and text size are what the activity should derive from this writer
		// string. The f1font part switches the title, description and clock to the f1 font.
		PlayerActivity custom = startPaused(view("/custom.wav", "Custom", "Styled").putExtra("writer", "custom18-FFFF00112233C00096 f1font"), 0);
		CaptionStyleCompat style = ReflectionHelpers.getField(custom.subtitleView, "style");
		assertEquals(0xFFFFFF00, style.foregroundColor);
		assertEquals(0xFF112233, style.edgeColor);
		assertEquals(0xC0000000, style.backgroundColor);
		advance(1600);
		assertEquals(0.0271125f * 1.5f, (float) ReflectionHelpers.getField(custom.subtitleView, "defaultTextSize"), 1e-6f);
		Typeface font = custom.getResources().getFont(R.font.f1_regular);
		assertEquals(font, custom.titleText.getTypeface());
		assertEquals(font, custom.descriptionText.getTypeface());
		assertEquals(font, custom.clockText.getTypeface());

		// The nobox variant is expected to give the subtitles a fully transparent background.
		PlayerActivity nobox = startPaused(view("/nobox.wav", "Plain", null).putExtra("writer", "custom14-FFFFFF000000C0 nobox"), 0);
		assertEquals(0, ((CaptionStyleCompat) ReflectionHelpers.getField(nobox.subtitleView, "style")).backgroundColor);

		// "android" is expected to turn on the stream's embedded styles and leave the default
		// caption style in place.
		PlayerActivity android = startPaused(view("/android.wav", "Own", null).putExtra("writer", "android"), 0);
		assertTrue(ReflectionHelpers.getField(android.subtitleView, "applyEmbeddedStyles"));
		assertEquals(CaptionStyleCompat.DEFAULT, ReflectionHelpers.getField(android.subtitleView, "style"));
	}

	@Test
	public void artworkShowsInTheTopImageAndAFailedLoadHidesIt() {
		PlayerActivity activity = startPaused(view("/art.wav", "Art", null).putExtra("artwork_uri", url("/art.png")), 0);
		// Artwork loads asynchronously, so the test waits for a drawable. A failed load is
		// expected to hide the image instead.
		advanceUntil(() -> activity.topImage.getDrawable() != null);
		assertEquals(View.VISIBLE, activity.topImage.getVisibility());

		PlayerActivity missing = startPaused(view("/noart.wav", "No art", null).putExtra("artwork_uri", url("/missing.png")), 0);
		advanceUntil(() -> missing.topImage.getVisibility() == View.GONE);
	}
}
