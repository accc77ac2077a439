/*
 * Logs each fragment lifecycle callback, from onAttach to onDetach, under <simple class
 * name>.LifeCycle. Dashes mark depth and * marks a non-null saved-state Bundle. LOG_TAG is
 * protected so subclasses can write to the same tag.
 */
package nl.torvilio.debug;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class DebugLifecycleFragment extends Fragment {
	protected String LOG_TAG;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// onAttach runs before every other callback here, so the tag is set before any of them
		// logs with it.
		LOG_TAG = getClass().getSimpleName() + ".LifeCycle";
		Log.i(LOG_TAG, "onAttach");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			Log.i(LOG_TAG, "-onCreate *");
		} else {
			Log.i(LOG_TAG, "-onCreate");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			Log.i(LOG_TAG, "-onActivityCreated *");
		} else {
			Log.i(LOG_TAG, "-onActivityCreated");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "--onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "----onResume");
	}

	@Override
	public void onPause() {
		// As in the activity, teardown callbacks log before super and setup callbacks log after
		// it.
		Log.i(LOG_TAG, "----onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "--onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "-onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.i(LOG_TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(LOG_TAG, "---onSaveInstanceState");
	}
}
