/*
 * Parses the option string, builds the intent and starts the activity, then runs each step in
 * turn. The shared clock advances in 10 ms slices, so toasts and sent intents are printed close to
 * when they happen. report prints the overlay texts, their visibility and the player state after
 * each step. The toasts field counts toasts already printed, across every drain.
 */
package com.peldalix.movian.drm;

import static com.peldalix.movian.drm.PlayerTestBase.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start, not a test: runs PlayerActivity under Robolectric from the intent in -Dplayer.args
 * (-a ACTION, -d URI, --es/--ei/--ez KEY VALUE), then its steps (--wait SECONDS, --key KEYCODE),
 * printing what the screen shows, each toast and each intent the activity sends. It ends by
 * stopping the activity, as leaving it would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
	private int toasts;

	@Test
	public void run() {
		List<String> args = new ArrayList<>();
		// Single- or double-quoted tokens keep their spaces and lose their quotes; everything else
		// splits on whitespace. So --es title 'Evening news' gives three arguments.
		Matcher matcher = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(System.getProperty("player.args", ""));
		while (matcher.find()) {
			args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		// The player's own VIEW action is the default; -a replaces it.
		Intent intent = new Intent("com.peldalix.movian.drm.action.VIEW");
		int i = 0;
		// Options are read in pairs until the first --wait or --key, or the first argument not
		// starting with "-". For --es, --ei and --ez the pair's value is the key, and ++i steps
		// past it, so "--ei disc_number 5" consumes three arguments.
		for (; i < args.size() && args.get(i).startsWith("-") && !args.get(i).equals("--wait") && !args.get(i).equals("--key"); i += 2) {
			String value = args.get(i + 1);
			switch (args.get(i)) {
				case "-a": intent.setAction(value); break;
				case "-d": intent.setData(Uri.parse(value)); break;
				case "--es": intent.putExtra(value, args.get(++i + 1)); break;
				case "--ei": intent.putExtra(value, Integer.parseInt(args.get(++i + 1))); break;
				case "--ez": intent.putExtra(value, Boolean.parseBoolean(args.get(++i + 1))); break;
				default: throw new IllegalArgumentException("unknown option " + args.get(i));
			}
		}
		System.out.println("start: " + intent.toUri(0));
		// setup() takes the activity through create, start and resume.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity activity = controller.get();
		report(activity);
		// Steps are read as pairs, and a trailing lone argument is ignored. Any step option other
		// than --key is treated as a wait.
		for (; i + 1 < args.size(); i += 2) {
			if (args.get(i).equals("--key")) {
				int keyCode = Integer.parseInt(args.get(i + 1));
				System.out.println("key " + KeyEvent.keyCodeToString(keyCode));
				PlayerTestBase.press(activity, keyCode);
				// A short advance lets the key's immediate effects run before the report.
				advance(10);
			} else {
				System.out.println("wait " + args.get(i + 1) + " s");
				// Fractional seconds are accepted, so 1.5 gives 1500 ms.
				advance((long) (Double.parseDouble(args.get(i + 1)) * 1000));
			}
			report(activity);
		}
		System.out.println("stop");
		// Pause then stop, the same sequence LifecycleTest uses for leaving the activity.
		controller.pause().stop();
		advance(10);
	}

	/** Moves the clock as the tests do, printing what happens on the way. */
	private void advance(long ms) {
		// Time moves only in 10 ms slices, so ms is rounded up to a multiple of 10; a request of
		// 15 advances 20.
		for (long t = 0; t < ms; t += 10) {
			PlayerTestBase.advance(10);
			drain();
		}
	}

	/** Prints the toasts shown and the intents sent since the last call. */
	private void drain() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			// The toast's text is read from its shadow by reflection.
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		}
		// getNextStartedActivity removes each intent as it returns it, so every intent is printed
		// exactly once.
		for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			System.out.println("sent: " + sent.toUri(0) + " " + sent.getExtras());
		}
	}

	private void report(PlayerActivity activity) {
		drain();
		System.out.println("  title: " + text(activity, R.id.debug_text_view) + shown(activity, R.id.debug_root));
		System.out.println("  description: " + text(activity, R.id.debug_text_small_view));
		System.out.println("  clock: " + text(activity, R.id.exo_clock));
		System.out.println("  bottom bar: " + text(activity, R.id.debug_bottom_position) + " / " + text(activity, R.id.debug_bottom_duration) + shown(activity, R.id.debug_bottom));
		System.out.println("  slideshow:" + shown(activity, R.id.debug_background));
		// The player is null when the activity refused its intent, and the player line is skipped
		// then.
		if (activity.player != null) {
			System.out.println("  player: state " + activity.player.getPlaybackState() + (activity.player.getPlayWhenReady() ? " (play)" : " (pause)")
				+ ", item " + activity.player.getCurrentMediaItemIndex() + " " + activity.player.getCurrentMediaItem().localConfiguration.uri
				+ " at " + activity.player.getCurrentPosition() + " ms");
		}
		if (activity.isFinishing()) {
			System.out.println("  finishing");
		}
	}

	private static String shown(PlayerActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)";
	}
}
