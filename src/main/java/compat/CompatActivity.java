package compat;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity whose content view goes through an AppCompatDelegate, so AppCompat views
 * and dialogs get their theme. The delegate is made on first use.
 */
public class CompatActivity extends FragmentActivity {
	private AppCompatDelegate delegate;

	public AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}
}
