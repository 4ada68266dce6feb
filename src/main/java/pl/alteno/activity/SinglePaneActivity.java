package pl.alteno.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;

import pl.alteno.pl.R;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.Ln;

/**
 * Super activity for simple one-pane activity.
 *
 */
public abstract class SinglePaneActivity extends RoboFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_singlepane_empty);

		// On recreation the fragment manager restores the existing pane, so a new one is added
		// only on first creation; otherwise panes would stack.
		if (savedInstanceState == null) {
			Fragment fragment = onCreatePane();

			// Without a pane there is nothing to show, so the activity closes.
			if (fragment == null) {
				Ln.e("Fragment is null");
				finish();
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.root_container, fragment).commit();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		flurryStart(this);
	}

	@Override
	protected void onStop()
	{
		// The session ends before super.onStop, mirroring onStart, which opens it after
		// super.onStart.
		flurryStop(this);
		super.onStop();
	}

	/**
	 * Request fragment to be recreated
	 */
	public void reloadFragment() {
		Fragment fragment = onCreatePane();

		// Without a pane there is nothing to show, so the activity closes, as in onCreate.
		if (fragment == null) {
			Ln.e("Fragment is null");
			finish();
			return;
		}
		// replace swaps whatever fragment is in root_container for a freshly created pane.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.root_container, fragment)
				.commit();
	}

	/**
	 * This method must be overwritten if you want to make your fragment to be searchable
	 * @return - true if you want to enable search, false otherwise.
	 */
	public boolean isSearchAvailable() {
		return false;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search opens only when a subclass enables it; false tells the system the request was not
		// handled.
		return isSearchAvailable() ?
				super.onSearchRequested() :
				false;
	}

	/**
	 * Creates fragment pane
	 * @return the fragment to show, or null if none can be created
	 */
	protected abstract Fragment onCreatePane();


	public void flurryStart(Context context) {
		FlurryAgent.onStartSession( context );
	}

	public void flurryStop(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
