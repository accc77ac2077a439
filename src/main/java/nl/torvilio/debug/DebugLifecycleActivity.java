/*
 * Logs each activity lifecycle callback to Logcat under the tag <simple class name>.LifeCycle, so
 * a subclass logs under its own name. Leading dashes show how deep into the visible state a
 * callback sits, and a trailing * marks that a saved-state Bundle was passed in.
 */
package nl.torvilio.debug;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class DebugLifecycleActivity extends FragmentActivity {
	private String LOG_TAG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tag is set here because onCreate is the first callback logged, and getClass gives
		// the runtime subclass.
		LOG_TAG = getClass().getSimpleName() + ".LifeCycle";
		if (savedInstanceState != null) {
			Log.i(LOG_TAG, "onCreate *");
		} else {
			Log.i(LOG_TAG, "onCreate");
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(LOG_TAG, "-onRestart");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "--onStart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "----onResume");
	}
	
	/**
	 * Teardown callbacks log before calling super and setup callbacks log after it, so each line
	 * comes before the framework's teardown or after its setup.
	 */
	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "----onPause");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.i(LOG_TAG, "--onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(LOG_TAG, "---onSaveInstanceState");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			Log.i(LOG_TAG, "---onRestoreInstanceState *");
		} else {
			Log.i(LOG_TAG, "---onRestoreInstanceState");
		}
	}
}
