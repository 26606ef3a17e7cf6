/*
 * Builds a dialog from the player's current track groups. For each of video, audio and text that
 * has at least one group, it adds a title and a TrackSelectionView seeded from the player's
 * current parameters, stacked in a scrolling column. OK reads every view back and gives the player
 * one new parameter set; Cancel changes nothing. The player and dismiss listener are set only by
 * createForPlayer, so instances must come from that factory. willHaveContent lets a caller skip a
 * dialog that would be empty.
 */
package com.peldalix.movian.drm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Offers the player's video, audio and text groups; OK applies the choice to the player. */
public final class TrackSelectionDialog extends DialogFragment {
	/**
	 * The two arrays are parallel: index i of TRACK_TYPE_TITLES is the title for TRACK_TYPES[i],
	 * so reordering one means reordering the other. The order also sets the order of the sections
	 * on screen.
	 */
	private static final int[] TRACK_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
	private static final int[] TRACK_TYPE_TITLES = {
		com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_video,
		com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_audio,
		com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_text};

	private Player player;
	private DialogInterface.OnDismissListener onDismissListener;

	/**
	 * Returns true as soon as any of the three types has a group, for example a stream with audio
	 * only. Streams whose groups are all of other types give false.
	 */
	public static boolean willHaveContent(Player player) {
		for (int trackType : TRACK_TYPES) {
			if (!groupsOfType(player, trackType).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
		TrackSelectionDialog dialog = new TrackSelectionDialog();
		dialog.player = player;
		dialog.onDismissListener = onDismissListener;
		return dialog;
	}

	/**
	 * Keeps the player's current groups of one type in their original order. Returns an empty
	 * list, never null, when there are none.
	 */
	private static List<Tracks.Group> groupsOfType(Player player, int trackType) {
		List<Tracks.Group> groups = new ArrayList<>();
		for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
			if (group.getType() == trackType) {
				groups.add(group);
			}
		}
		return groups;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once here so that every view starts from the same disabled types and overrides.
		TrackSelectionParameters parameters = player.getTrackSelectionParameters();
		// Keyed by track type in insertion order. Only types that got a section are present, and
		// that is what limits apply to the types on screen.
		Map<Integer, TrackSelectionView> views = new LinkedHashMap<>();
		LinearLayout content = new LinearLayout(requireContext());
		content.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < TRACK_TYPES.length; i++) {
			List<Tracks.Group> groups = groupsOfType(player, TRACK_TYPES[i]);
			if (groups.isEmpty()) {
				continue;
			}
			TextView title = new TextView(requireContext());
			title.setText(TRACK_TYPE_TITLES[i]);
			title.setPadding(48, 24, 48, 0);
			TrackSelectionView view = new TrackSelectionView(requireContext());
			view.setShowDisableOption(true);
			// Receives the type's disabled flag and the whole override map, not a per-type subset.
			view.init(groups, parameters.disabledTrackTypes.contains(TRACK_TYPES[i]), parameters.overrides, null, null);
			content.addView(title);
			content.addView(view);
			views.put(TRACK_TYPES[i], view);
		}
		ScrollView scrollView = new ScrollView(requireContext());
		scrollView.addView(content);
		return new AlertDialog.Builder(requireContext())
			.setView(scrollView)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> apply(views))
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	/**
	 * Starts from the player's current parameters, so settings outside the shown types, such as a
	 * bitrate cap, are kept. For each shown type, its disabled flag comes from the view, its old
	 * overrides are cleared and the view's overrides are added. Types without a section are left
	 * untouched.
	 */
	private void apply(Map<Integer, TrackSelectionView> views) {
		TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
		for (Map.Entry<Integer, TrackSelectionView> entry : views.entrySet()) {
			builder.setTrackTypeDisabled(entry.getKey(), entry.getValue().getIsDisabled());
			// Clearing first stops an override the user removed in the view from surviving in the
			// old parameters.
			builder.clearOverridesOfType(entry.getKey());
			for (TrackSelectionOverride override : entry.getValue().getOverrides().values()) {
				builder.addOverride(override);
			}
		}
		player.setTrackSelectionParameters(builder.build());
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		// Forwards after the fragment's own handling, whether the dialog closed through OK or
		// Cancel.
		onDismissListener.onDismiss(dialog);
	}
}
