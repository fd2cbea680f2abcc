/*
 * Application that keeps one SamsungAppsV2 for as long as a MainActivity lives, and tells it which
 * activity instance is current. The lifecycle callbacks registered in onCreate create the store
 * when the first MainActivity is created and pass each later MainActivity to onUpdate. They
 * destroy the store only when the current activity is destroyed while finishing.
 */
package cz.talriria.bor3;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.bor3.store.SamsungAppsV2;

/*
 * The app: owns the store and hands it the current MainActivity.
 */
public class BorApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	private static BorApplication sInstance;
	private MainActivity mActivity;
	private SamsungAppsV2 mStore;

	public static BorApplication getInstance() { return sInstance; }
	public MainActivity getActivity() { return mActivity; }

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any activity is created, so getInstance is non-null from then on.
		sInstance = this;
		registerActivityLifecycleCallbacks( this );
	}

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
		if( activity instanceof MainActivity ) {
			mActivity = (MainActivity) activity;
			// A MainActivity that is recreated without finishing, such as after a configuration
			// change, reuses the store, which gets onUpdate instead of a second onCreate.
			if( null == mStore ) {
				mStore = new SamsungAppsV2();
				mStore.onCreate( mActivity );
			} else {
				mStore.onUpdate( mActivity );
			}
		}
	}

	@Override
	public void onActivityDestroyed( Activity activity ) {
		// A destroy without isFinishing is a recreation, so the store survives for the next
		// onActivityCreated; the identity check skips an older instance that is destroyed after
		// its replacement was created.
		if( activity == mActivity && activity.isFinishing() ) {
			mStore.onDestroy();
			mStore = null;
			mActivity = null;
		}
	}

	@Override
	public void onActivityStarted( Activity activity ) {}
	@Override
	public void onActivityResumed( Activity activity ) {}
	@Override
	public void onActivityPaused( Activity activity ) {}
	@Override
	public void onActivityStopped( Activity activity ) {}
	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {}
}
