/*
 * Stand-in for Samsung's IAP service (the billing app on the device), which is not rebuilt here:
 * it sells the catalogue that it is given and holds no purchases, so it answers unpaid.
 */
package com.sec.android.iap;

import android.os.Bundle;

import cz.talriria.bor3.store.SamsungAppsV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IapServiceStandIn extends IAPConnector.Stub
{
	private final List<String> mCatalogue;
	protected final List<String> mPurchases = new ArrayList<String>();

	public IapServiceStandIn( String... catalogue ) {
		mCatalogue = Arrays.asList( catalogue );
	}

	@Override
	public Bundle init( int mode ) {
		return answer( null );
	}

	@Override
	public Bundle getItemList( int mode, String packageName, String groupId, int itemFrom, int itemTo, String itemType ) {
		return answer( range( mCatalogue, itemFrom, itemTo ) );
	}

	@Override
	public Bundle getItemsInbox( String packageName, String groupId, int itemFrom, int itemTo, String dateFrom, String dateTo ) {
		return answer( range( mPurchases, itemFrom, itemTo ) );
	}

	/*
	 * Items itemFrom to itemTo, 1-based, both included.
	 */
	private static ArrayList<String> range( List<String> items, int itemFrom, int itemTo ) {
		int from = Math.min( Math.max( itemFrom, 1 ) - 1, items.size() );
		int to = Math.max( from, Math.min( itemTo, items.size() ) );
		return new ArrayList<String>( items.subList( from, to ) );
	}

	private static Bundle answer( ArrayList<String> items ) {
		Bundle data = new Bundle();
		data.putInt( "STATUS_CODE", SamsungAppsV2.IAP_ERROR_NONE );
		data.putStringArrayList( "RESULT_LIST", items );
		data.putString( "ERROR_STRING", "" );
		return data;
	}
}
