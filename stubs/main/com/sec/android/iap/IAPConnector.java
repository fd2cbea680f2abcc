/*
 * Stand-in for Samsung's IAP service interface, which can't be had here: only the calls that
 * SamsungAppsV2 makes. The service is reached in this process alone, so asInterface gives the
 * binder's local interface and there is no proxy for another process.
 */
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface
{
	public Bundle init( int mode ) throws RemoteException;
	public Bundle getItemList( int mode, String packageName, String groupId, int itemFrom, int itemTo, String itemType ) throws RemoteException;
	public Bundle getItemsInbox( String packageName, String groupId, int itemFrom, int itemTo, String dateFrom, String dateTo ) throws RemoteException;

	/**
	 * There is no onTransact override, so calls arriving as binder transactions never reach these
	 * methods, unlike in a generated AIDL Stub.
	 */
	public static abstract class Stub extends Binder implements IAPConnector
	{
		private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

		public Stub() {
			attachInterface( this, DESCRIPTOR );
		}

		public static IAPConnector asInterface( IBinder obj ) {
			if( null == obj ) {
				return null;
			}
			return (IAPConnector) obj.queryLocalInterface( DESCRIPTOR );
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
