/*
 * Stand-in for the game's native engine, which is not rebuilt here: a Robolectric shadow that
 * takes SamsungAppsV2's native methods. It holds the store that nativeConstruct hands it until
 * nativeDestruct, answers natGetMode and natGetGroupId with what a run sets, and keeps each
 * natOn... report with its arguments for the run to read.
 */
package cz.talriria.bor3.engine;

import cz.talriria.bor3.store.SamsungAppsV2;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements( SamsungAppsV2.class )
public class ShadowSamsungAppsV2
{
	public static SamsungAppsV2 sStore;
	public static int sMode;
	public static String sGroupId;
	public static final List<Object[]> sReports = new ArrayList<Object[]>();

	@RealObject
	private SamsungAppsV2 mRealStore;

	@Implementation
	protected void nativeConstruct() {
		sStore = mRealStore;
	}

	@Implementation
	protected void nativeDestruct() {
		sStore = null;
	}

	@Implementation
	protected static int natGetMode() {
		return sMode;
	}

	@Implementation
	protected static String natGetGroupId() {
		return sGroupId;
	}

	@Implementation
	protected void natOnInit( int statusCode, String upgradeUrl, String error ) {
		sReports.add( new Object[] { "natOnInit", statusCode, upgradeUrl, error } );
	}

	@Implementation
	protected void natOnItemsList( int statusCode, String upgradeUrl, String error, Object[] items ) {
		sReports.add( new Object[] { "natOnItemsList", statusCode, upgradeUrl, error, items } );
	}

	@Implementation
	protected void natOnItemsInbox( int statusCode, String upgradeUrl, String error, Object[] items ) {
		sReports.add( new Object[] { "natOnItemsInbox", statusCode, upgradeUrl, error, items } );
	}

	@Implementation
	protected void natOnPurchaseItemFinished( int statusCode, String error, String itemId, String result ) {
		sReports.add( new Object[] { "natOnPurchaseItemFinished", statusCode, error, itemId, result } );
	}
}
