package compat;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Once the activity has its context, the delegate inflates with AppCompat's views and gets the
 * state it saved under "androidx:appcompat".
 */
public class CompatContextListener implements OnContextAvailableListener {
	private final CompatActivity activity;

	public CompatContextListener(CompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onContextAvailable(Context context) {
		activity.getDelegate().installViewFactory();
		activity.getDelegate().onCreate(activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat"));
	}
}
