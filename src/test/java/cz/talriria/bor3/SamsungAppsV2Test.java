package cz.talriria.bor3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.sec.android.iap.IapServiceStandIn;

import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.bor3.engine.ShadowSamsungAppsV2;
import cz.talriria.bor3.store.SamsungAppsV2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith( RobolectricTestRunner.class )
public class SamsungAppsV2Test
{
	private static final String IAP_PACKAGE = "com.sec.android.iap";
	/**
	 * The store both reports this URL and opens it whenever the IAP package is missing or fails
	 * the signature check.
	 */
	private static final String IAP_INSTALL_URL = "samsungapps://ProductDetail/com.sec.android.iap";

	/*
	 * Passes the store's signature check, which nothing outside the tests may do.
	 */
	@Implements( SamsungAppsV2.class )
	public static class ShadowValidPackage extends ShadowSamsungAppsV2
	{
		/**
		 * Only the check is replaced; the other native methods still go to ShadowSamsungAppsV2, so
		 * sStore and the reports work as in the other tests.
		 */
		@Implementation
		protected static boolean isValidPackage( Context context ) {
			return true;
		}
	}

	/**
	 * create binds whatever this holds at that moment, so a test that wants another service must
	 * replace it before calling create or start.
	 */
	private IapServiceStandIn mService = new IapServiceStandIn( "sword", "shield", "potion" );
	/**
	 * Set by create, so it is only usable after create or start.
	 */
	private ShadowActivity mActivity;

	@Before
	public void setUp() {
		// sReports is static and shared between tests; clearing it makes a test that gets no
		// report fail in assertReported rather than read the previous test's last entry.
		ShadowSamsungAppsV2.sReports.clear();
		// Any AsyncTask's background work runs at once on the calling thread, leaving only what it
		// posts for the looper idle to deliver.
		ShadowPausedAsyncTask.overrideExecutor( new InlineExecutorService() );
	}

	private ActivityController<MainActivity> create() {
		Intent serviceIntent = new Intent( "com.sec.android.iap.service.iapService" ).setPackage( IAP_PACKAGE );
		// A bindService for this action and package now connects to mService; it is registered
		// before the activity is built, so it is in place whenever the store binds.
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent(
				serviceIntent, new ComponentName( IAP_PACKAGE, "iapService" ), mService );
		// Only onCreate runs here, which is enough for BorApplication to make the store; start and
		// resume are left to the caller so a test can make requests in between.
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).create();
		mActivity = shadowOf( controller.get() );
		return controller;
	}

	private SamsungAppsV2 start() {
		create().start().resume();
		// Runs what is waiting on the main looper, such as the service connection callback, before
		// the store is handed back.
		shadowOf( Looper.getMainLooper() ).idle();
		// The store comes from the shadow, which captured it in nativeConstruct.
		return ShadowSamsungAppsV2.sStore;
	}

	private void installIap() {
		PackageInfo iap = new PackageInfo();
		iap.packageName = IAP_PACKAGE;
		// Any signature will do here: the store's real check rejects it, as
		// initWithoutAValidIapApp shows, unless ShadowValidPackage replaces that check.
		iap.signatures = new Signature[] { new Signature( "00" ) };
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( iap );
	}

	private void assertReported( Object... expected ) {
		shadowOf( Looper.getMainLooper() ).idle();
		List<Object[]> reports = ShadowSamsungAppsV2.sReports;
		// Only the newest report is compared; assertArrayEquals compares nested arrays element by
		// element, so an item list inside a report matches by content.
		assertArrayEquals( expected, reports.get( reports.size() - 1 ) );
	}

	@Test
	public void initWithoutAValidIapApp() {
		SamsungAppsV2 store = start();
		// With no IAP package installed, the request is still accepted, and the failure arrives as
		// a report.
		assertTrue( store.requestInit( 1 ) );
		assertReported( "natOnInit", SamsungAppsV2.ERROR_NOT_INSTALLED, IAP_INSTALL_URL, "Samsung IAP not installed." );
		// The store also started an activity that views the install URL.
		assertEquals( Uri.parse( IAP_INSTALL_URL ), mActivity.getNextStartedActivity().getData() );

		installIap();
		// Now the package exists but fails the signature check, so the status becomes
		// ERROR_INVALID_FINGERPRINT with the same URL.
		store.requestInit( 1 );
		assertReported( "natOnInit", SamsungAppsV2.ERROR_INVALID_FINGERPRINT, IAP_INSTALL_URL, "Installed IAP package is invalid." );
	}

	@Test
	@Config( shadows = ShadowValidPackage.class )
	public void initAuthorizesThenInitsTheService() {
		installIap();
		SamsungAppsV2 store = start();
		store.requestInit( 1 );
		shadowOf( Looper.getMainLooper() ).idle();
		Intent account = mActivity.getNextStartedActivityForResult().intent;
		assertEquals( new ComponentName( IAP_PACKAGE, "com.sec.android.iap.activity.AccountActivity" ), account.getComponent() );
		// The result goes through MainActivity.onActivityResult to the registered listeners, which
		// is how the store learns the outcome of the account activity.
		mActivity.receiveResult( account, Activity.RESULT_OK, null );
		assertReported( "natOnInit", SamsungAppsV2.IAP_ERROR_NONE, null, "" );

		mActivity.receiveResult( account, Activity.RESULT_CANCELED, null );
		// On a cancel, the status reported is the result code itself, RESULT_CANCELED (0), with an
		// authorization error message.
		assertReported( "natOnInit", Activity.RESULT_CANCELED, null, "Failed to authorize." );
	}

	@Test
	@Config( shadows = ShadowValidPackage.class )
	public void itemListAnswersTheRangeOnceConnected() {
		ActivityController<MainActivity> controller = create();
		SamsungAppsV2 store = ShadowSamsungAppsV2.sStore;
		// Right after create, before start and a looper idle, the request is refused with false.
		assertFalse( store.requestItemInformationList( 1, 2, 3 ) );

		controller.start().resume();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( store.requestItemInformationList( 1, 2, 3 ) );
		// Items 2 to 3, counted from 1, are the second and third catalogue entries: shield and
		// potion.
		assertReported( "natOnItemsList", SamsungAppsV2.IAP_ERROR_NONE, null, "", new Object[] { "shield", "potion" } );
	}

	@Test
	@Config( shadows = ShadowValidPackage.class )
	public void purchasedItemsAreWhatTheServiceHoldsSince2010() {
		// These capture the date range the store asks the service for.
		final String[] asked = new String[2];
		mService = new IapServiceStandIn() {
			{
				// The instance initializer adds one purchase so the inbox has something to return;
				// this replaces mService before start, so create binds this service.
				mPurchases.add( "sword" );
			}

			@Override
			public Bundle getItemsInbox( String packageName, String groupId, int itemFrom, int itemTo, String dateFrom, String dateTo ) {
				asked[0] = dateFrom;
				asked[1] = dateTo;
				return super.getItemsInbox( packageName, groupId, itemFrom, itemTo, dateFrom, dateTo );
			}
		};
		SamsungAppsV2 store = start();
		assertTrue( store.requestPurchasedItemInformationList( 1, 1, 10 ) );
		assertReported( "natOnItemsInbox", SamsungAppsV2.IAP_ERROR_NONE, null, "", new Object[] { "sword" } );
		// The store asks from 20100101 to today, formatted as yyyyMMdd.
		assertArrayEquals( new String[] { "20100101", new SimpleDateFormat( "yyyyMMdd" ).format( new Date() ) }, asked );
	}

	@Test
	@Config( shadows = ShadowValidPackage.class )
	public void purchaseReportsThePaymentResult() {
		// The store reads this through natGetGroupId and sends it as the payment intent's
		// ITEM_GROUP_ID.
		ShadowSamsungAppsV2.sGroupId = "100000100";
		SamsungAppsV2 store = start();
		assertTrue( store.requestPurchaseItem( 1, "sword" ) );
		Intent payment = mActivity.getNextStartedActivityForResult().intent;
		// THIRD_PARTY_NAME carries the app's own package name.
		assertEquals( "cz.talriria.bor3", payment.getStringExtra( "THIRD_PARTY_NAME" ) );
		assertEquals( "100000100", payment.getStringExtra( "ITEM_GROUP_ID" ) );
		assertEquals( "sword", payment.getStringExtra( "ITEM_ID" ) );

		// Built as a successful payment result; the store reports the item id and RESULT_OBJECT
		// unchanged.
		Intent paid = new Intent().putExtra( "STATUS_CODE", SamsungAppsV2.IAP_ERROR_NONE )
				.putExtra( "ITEM_ID", "sword" ).putExtra( "RESULT_OBJECT", "{\"paymentId\":\"7\"}" );
		mActivity.receiveResult( payment, Activity.RESULT_OK, paid );
		assertReported( "natOnPurchaseItemFinished", SamsungAppsV2.IAP_ERROR_NONE, null, "sword", "{\"paymentId\":\"7\"}" );

		mActivity.receiveResult( payment, Activity.RESULT_CANCELED, null );
		// RESULT_CANCELED with no data maps to IAP_PAYMENT_IS_CANCELLED, and the item and result
		// are null.
		assertReported( "natOnPurchaseItemFinished", SamsungAppsV2.IAP_PAYMENT_IS_CANCELLED, null, null, null );

		mActivity.receiveResult( payment, Activity.RESULT_OK, null );
		// RESULT_OK with no data maps to IAP_ERROR_WHILE_RUNNING, so success needs both the result
		// code and a data intent.
		assertReported( "natOnPurchaseItemFinished", SamsungAppsV2.IAP_ERROR_WHILE_RUNNING, null, null, null );
	}

	@Test
	public void managedByAndDetailsUri() {
		SamsungAppsV2 store = start();
		// Only this installer name counts as managed; another store's installer and a null
		// installer both give false.
		assertTrue( store.isManagedBy( "com.sec.android.app.samsungapps" ) );
		assertFalse( store.isManagedBy( "com.android.vending" ) );
		assertFalse( store.isManagedBy( null ) );
		assertEquals( "samsungapps://ProductDetail/cz.talriria.bor3", store.getDetailsUri( "cz.talriria.bor3" ) );
	}
}
