/*
 * Checks that the tracks button and the yellow key share a single track-selection dialog, and that
 * choosing no audio track reaches the player's selection parameters.
 */
package com.peldalix.movian.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;

import org.junit.Test;

import java.util.ArrayList;

public class TrackSelectionDialogTest extends PlayerTestBase {
	@Test
	public void tracksButtonOpensOneDialogWhoseChoiceReachesThePlayer() {
		PlayerActivity activity = startPaused(view("/tracks.wav", "Tracks", null), 0);
		View button = activity.findViewById(R.id.select_tracks_button);
		assertTrue(button.isEnabled());
		button.performClick();
		// The 100 ms steps let the fragment transactions run before fragments are counted.
		advance(100);
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
		press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
		advance(100);
		// Pressing the yellow key while the dialog is open must not add a second fragment.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

		TrackSelectionDialog dialogFragment = (TrackSelectionDialog) activity.getSupportFragmentManager().getFragments().get(0);
		AlertDialog dialog = (AlertDialog) dialogFragment.requireDialog();
		ArrayList<View> none = new ArrayList<>();
		// Finds the row labelled with ExoPlayer's "none" string; choosing it and confirming must
		// disable the audio track type.
		dialog.getWindow().getDecorView().findViewsWithText(none, activity.getString(com.google.android.exoplayer2.ui.R.string.exo_track_selection_none), View.FIND_VIEWS_WITH_TEXT);
		((CheckedTextView) none.get(0)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(100);
		assertTrue(activity.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
		// Confirming dismisses the dialog, so the yellow key below can open it again.
		assertEquals(0, activity.getSupportFragmentManager().getFragments().size());

		press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
		advance(100);
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
	}
}
