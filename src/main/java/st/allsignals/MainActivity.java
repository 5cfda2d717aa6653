/*
 * Hosts a MainFragment in the content view, passes it this activity and listener, and rebuilds the
 * menu when the fragment reports Created.
 */
package st.allsignals;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** Launcher activity: hosts MainFragment and hands it back presses */
public class MainActivity extends FragmentActivity implements MainFragment.StatusListener {

	private MainFragment mainFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment manager restores the fragment after a recreate, so it is looked up first to
		// avoid adding a second copy.
		mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (mainFragment == null) {
			mainFragment = new MainFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mainFragment).commit();
		}
		mainFragment.attach(this, this, false);
		mainFragment.setReadyListener(this);
	}

	@Override
	public void onStatusChanged(String status) {
		if ("Created".equals(status)) {
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling is never called, so whether to finish is left to the fragment.
		mainFragment.handleBackPress();
	}
}
