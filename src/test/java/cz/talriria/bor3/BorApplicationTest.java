/*
 * Checks that BorApplication builds the store when a MainActivity is created and tears it down
 * when that activity finishes, observing the store through ShadowSamsungAppsV2.sStore.
 */
package cz.talriria.bor3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.bor3.engine.ShadowSamsungAppsV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class BorApplicationTest
{
	@Test
	public void startMakesTheStoreAndFinishDestroysIt() {
		// setup runs create, start and resume, and creation is the point at which BorApplication
		// makes the store.
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
		assertNotNull( ShadowSamsungAppsV2.sStore );
		assertSame( controller.get(), BorApplication.getInstance().getActivity() );

		// finish comes first so that isFinishing is true at destroy; without it, the destroy would
		// count as a recreation and the store would stay.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertNull( ShadowSamsungAppsV2.sStore );
	}
}
