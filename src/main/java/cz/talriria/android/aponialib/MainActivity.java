/*
 * Activity that hands each result to its registered ActivityResultListeners in order, stops at the
 * first that returns true, and otherwise falls back to Activity's own handling.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * A listener added twice is asked twice.
	 */
	private final ArrayList<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();

	public void registerActivityResultListener( ActivityResultListener listener ) {
		mActivityResultListeners.add( listener );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		for( ActivityResultListener listener : mActivityResultListeners ) {
			if( listener.onActivityResult( requestCode, resultCode, data ) ) {
				return;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
}
