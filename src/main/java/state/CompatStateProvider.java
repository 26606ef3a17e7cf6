package state;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import compat.CompatActivity;

/** Saves the activity's AppCompatDelegate state with the activity's saved state. */
public class CompatStateProvider implements SavedStateRegistry.SavedStateProvider {
	private final CompatActivity activity;

	public CompatStateProvider(CompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public Bundle saveState() {
		Bundle outState = new Bundle();
		activity.getDelegate().onSaveInstanceState(outState);
		return outState;
	}
}
