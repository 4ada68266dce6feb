/*
 * Puts the main fragment in a single pane and passes every activity result on to a Facebook
 * CallbackManager that the activity owns for its whole life.
 */
package pl.alteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;

import pl.alteno.ui.MainFragment;

/**
 * Launcher activity: one pane holding the {@link MainFragment}. It owns the Facebook
 * CallbackManager, so login results reach FacebookHelper's callback.
 */
public class MainActivity extends SinglePaneActivity {

	private CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is created before super.onCreate, so the manager already exists for anything the
		// base creation sets up, such as the pane.
		mCallbackManager = CallbackManager.Factory.create();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		return new MainFragment();
	}

	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the SDK never learns how a login it started ended.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
