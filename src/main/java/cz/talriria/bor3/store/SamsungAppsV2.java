/*
 * Bridges the native store layer to an external in-app purchase service. onCreate checks the IAP
 * package's signature, registers for activity results, creates the native peer and binds the
 * remote service, whose connector lives in mConnector while bound. Initialization runs on the main
 * looper and either opens the install page, reports an invalid package, or launches the account
 * activity, whose result starts a background init call. Item list and inbox queries go through
 * RequestItemsTask off the main thread, and onResultInfo then dispatches each reply to the
 * matching native callback. Purchases go through the payment activity and come back via
 * onActivityResult, and every outcome, failures included, reaches native code through the nat
 * callbacks.
 */
package cz.talriria.bor3.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.android.iap.IAPConnector;

import cz.talriria.android.aponialib.ActivityResultListener;
import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.bor3.BorApplication;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungAppsV2 implements ISamsungRequest, ActivityResultListener
{
	/*
	 * User is not using any Samsung Store.
	 */
	public static final int 	ERROR_NOT_INSTALLED 		= -2000;

	/*
	 * Invalid IAP signature - possibly spoofed package.
	 */
	public static final int 	ERROR_INVALID_FINGERPRINT 	= -2001;
	
	public static final int		ERROR_UNAUTHORIZED			= -2002;

	/**
	 * Status passed to natOnPurchaseItemFinished when the payment activity returns
	 * RESULT_CANCELED; being positive, it cannot collide with the negative error codes below.
	 */
	public static final int		IAP_PAYMENT_IS_CANCELLED	= 1;

	/**
	 * Status codes the service puts in STATUS_CODE; they are forwarded to native code unchanged,
	 * and this class itself only sets IAP_ERROR_WHILE_RUNNING, as the default payment status.
	 */
	public static final int		IAP_ERROR_NONE							= 0;
	public static final int		IAP_ERROR_INITIALIZATION				= -1000;
	public static final int		IAP_ERROR_NEED_APP_UPGRADE				= -1001;
	public static final int		IAP_ERROR_COMMON						= -1002;
	public static final int		IAP_ERROR_ALREADY_PURCHASED				= -1003;
	public static final int		IAP_ERROR_WHILE_RUNNING					= -1004;
	public static final int		IAP_ERROR_PRODUCT_DOES_NOT_EXIST		= -1005;
	public static final int		IAP_ERROR_CONFIRM_INBOX					= -1006;
	public static final int		IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST		= -1007;
	public static final int		IAP_ERROR_NETWORK_NOT_AVAILABLE			= -1008;
	public static final int		IAP_ERROR_IOEXCEPTION_ERROR				= -1009;
	public static final int		IAP_ERROR_SOCKET_TIMEOUT				= -1010;
	public static final int		IAP_ERROR_CONNECT_TIMEOUT				= -1011;


	private static final Log sLog = new Log( SamsungAppsV2.class.getSimpleName() );
	private static final String IAP_INSTALL_URL 	= "samsungapps://ProductDetail/com.sec.android.iap";
	private static final String SAMSUNG_APPS_URL	= "http://www.samsungapps.com/";

	private static final String IAP_PACKAGE			= "com.sec.android.iap";
	/**
	 * Compared with the hashCode of the package's first signature in isValidPackage; any other
	 * value marks the installed package as invalid.
	 */
	private static final int IAP_SIGNATURE_HASHCODE	= 2055122763;
	private static final String IAP_SERVICE = "com.sec.android.iap.service.iapService";
	
	/**
	 * Request codes that onActivityResult claims; any other code is left for other listeners on
	 * the same activity.
	 */
	private static final int REQUEST_CODE_AUTHORIZATION	= 4001;
	private static final int REQUEST_CODE_PAYMENT		= 4002;

	private static final String IAP_AUTHORIZE_ACTIVITY	= "com.sec.android.iap.activity.AccountActivity";
	private static final String IAP_PAYMENT_ACTIVITY	= "com.sec.android.iap.activity.PaymentMethodListActivity";
	
	private static final String ITEM_TYPE_CONSUMABLE		= "00";
	private static final String ITEM_TYPE_NONCONSUMABLE	= "01";
	private static final String ITEM_TYPE_SUBSCRIPTION	= "02";
	
	/**
	 * Item type sent with every items-list request.
	 */
	private static final String ITEM_TYPE_ALL			= "10";

	private ServiceConnection mServiceConnection;
	/**
	 * Set when the service binds and cleared when it disconnects; list and inbox requests refuse
	 * to start while it is null.
	 */
	private IAPConnector mConnector;
	private int mNativePointer = 0;
	/**
	 * Main-looper handler created in onCreate and cleared in onDestroy; startInit posts through
	 * it, so it must not run after onDestroy.
	 */
	private Handler mHandler;
	
	public native int getType();
	private final native void nativeConstruct();
	private final native void nativeDestruct();
	private static native int natGetMode();
	private static native String natGetGroupId();
	private native void natOnInit(int statusCode, String upgradeUrl, String error);
	private native void natOnItemsList(int statusCode, String upgradeUrl, String error, Object[] items);
	private native void natOnItemsInbox(int statusCode, String upgradeUrl, String error, Object[] items);
	private native void natOnPurchaseItemFinished(int statusCode, String error, String itemId, String result);


	/**
	 * The handler is created before either branch, so startInit still works when validation fails;
	 * in that case the listener is not registered and the service is not bound, but the native
	 * peer is still constructed.
	 */
	public void onCreate(MainActivity activity) 
	{
		boolean isValid = isValidPackage( activity );
		mHandler = new Handler( activity.getMainLooper() );
		if( false == isValid ) {
			sLog.e( "Samsung Apps IAP is not valid package!" );
			nativeConstruct();
		} else {
			onUpdate(activity);
			nativeConstruct();
			connectService();
		}
	}

	/**
	 * Registers for activity results so authorization and payment replies reach onActivityResult;
	 * a null activity is ignored.
	 */
	public void onUpdate(MainActivity a) {
		if(a != null) { a.registerActivityResultListener(this); }
	}

	/**
	 * Tears down in order native peer, service binding, handler; after this startInit would fail
	 * on the null handler.
	 */
	public void onDestroy() {
		nativeDestruct();
		disconnectService();
		mHandler = null;
	}
	
	private Activity _getActivity() { return BorApplication.getInstance().getActivity(); }
	private Context _getContext() { return BorApplication.getInstance(); }

	private void connectService() {
		// The connection object is kept so disconnectService unbinds with the same instance.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mConnector = null;
				sLog.d( "IAP service disconnected." );
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Converts the binder to the AIDL proxy; only from here on do list and inbox
				// requests proceed.
				mConnector = IAPConnector.Stub.asInterface(service);
				sLog.d( "IAP service connected." );
			}
		};
		Context context = _getContext();
		Intent serviceIntent = new Intent( IAP_SERVICE );
		// Setting the package makes the intent explicit, so only the IAP package's service is
		// bound.
		serviceIntent.setPackage( IAP_PACKAGE );
		context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void disconnectService() {
		Context context = _getContext();
		context.unbindService(mServiceConnection);
	}
	
	/**
	 * The package manager throws NameNotFoundException for an absent package, which becomes false.
	 */
	public static boolean isInstalledPackage(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean installed;
		try {
			packageManager.getApplicationInfo(IAP_PACKAGE, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	/**
	 * Besides presence, requires the first signature's hashCode to equal IAP_SIGNATURE_HASHCODE;
	 * any exception, such as a missing package or an empty signatures array, yields false.
	 */
	public static boolean isValidPackage( Context context ) {
		PackageManager pm = context.getPackageManager();
		boolean isValid = false;
		try {
			pm.getApplicationInfo( IAP_PACKAGE, PackageManager.GET_META_DATA );
			PackageInfo packageInfo = pm.getPackageInfo( IAP_PACKAGE, PackageManager.GET_SIGNATURES );
			int hash = packageInfo.signatures[0].hashCode();
			if( hash == IAP_SIGNATURE_HASHCODE ) {
				isValid = true;
			}
		} catch( Exception e ) {
		}
		return isValid;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = true;
		if (REQUEST_CODE_AUTHORIZATION == requestCode) {
			onAuthorizationFinished(resultCode, data);
		} else if (REQUEST_CODE_PAYMENT == requestCode) {
			onPaymentFinished(resultCode, data);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Opens the IAP product page through its URI scheme; startActivity throws
	 * ActivityNotFoundException when no app handles it, which startInit catches.
	 */
	private void startInstallIapActivity(Context context) {
        Intent intent = new Intent();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		try {
			// Looked up by reflection so the code still runs on platform versions without this
			// flag; a missing or inaccessible field leaves flags unchanged.
			Field field = Intent.class.getField("FLAG_INCLUDE_STOPPED_PACKAGES");
			if (field != null) {
				int value = field.getInt(null);
				flags |= value;
			}
		} catch (NoSuchFieldException e) { 
		} catch (IllegalAccessException e) { 
		}
        intent.setData( Uri.parse( IAP_INSTALL_URL ) );
        context.startActivity(intent);
	}

	/**
	 * Opens the account activity by explicit component; the result returns under
	 * REQUEST_CODE_AUTHORIZATION.
	 */
	private void startSamsungAuthorizationActivity(Activity context) {
		Intent intent = new Intent();
		ComponentName cn = new ComponentName(IAP_PACKAGE, IAP_AUTHORIZE_ACTIVITY);
		intent.setComponent(cn);
		context.startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION);
	}

	/**
	 * On RESULT_OK, initialization continues with the init call in the background; otherwise the
	 * failure is reported straight to natOnInit.
	 */
	private void onAuthorizationFinished(int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			sLog.i("Successfuly authorized to IAP.");
			IapRequestInfo request = new IapRequestInfo( _getActivity(), IapRequestInfo.TYPE_INIT );
			new RequestItemsTask().execute( request );
		} else {
			sLog.e("Failed to authorize account.");
			String error = null;
			int authorizationResult = 0;
			if (data != null) {
				data.getStringExtra("ERROR_STRING");
			}
			if (0 == authorizationResult) {
				error = "Failed to authorize.";
			}
			if( data != null && data.getExtras() != null ) {
				sLog.d( "Auth extras: " + data.getExtras().toString() );
			}
			// The activity's result code is used as the status, for example 0 when the user
			// cancelled with RESULT_CANCELED.
			natOnInit( resultCode, null, error );
		}
	}

	/**
	 * Extras name the caller package, item group and item; the result returns under
	 * REQUEST_CODE_PAYMENT.
	 */
	private void startPaymentMethod(Activity context, String groupId, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString("THIRD_PARTY_NAME", context.getPackageName());
		bundle.putString("ITEM_GROUP_ID", groupId);
		bundle.putString("ITEM_ID", itemId);
		ComponentName cn = new ComponentName(IAP_PACKAGE, IAP_PAYMENT_ACTIVITY);
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.setComponent(cn);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	/**
	 * The status starts as IAP_ERROR_WHILE_RUNNING so a non-cancelled result without extras still
	 * reports an error; cancellation wins even when extras are present.
	 */
	private void onPaymentFinished( int resultCode, Intent data ) {
		Bundle extras = data != null ? data.getExtras() : null;
		
		int resultStatus = IAP_ERROR_WHILE_RUNNING;
		String errorText = null;
		String itemId = null;
		String resultObject = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			sLog.i("Payment was cancelled by user.");
			resultStatus = IAP_PAYMENT_IS_CANCELLED;
		} else if( extras == null ) {
			sLog.e( "Payment finished intent does not contain extra data." );
		} else {
			sLog.d( "Received extra data: " + extras.toString() );
			if( sLog.debugEnabled() ) {
				Set<String> keys = extras.keySet();
				for( String key : keys ) {
					String val = extras.getString( key );
					sLog.d( "Received contains: " + key + "=" + ( null != val ? val : "(null)" ) );
				}
			}

			@SuppressWarnings( "unused" ) String packageName = extras.getString( "THIRD_PARTY_NAME" );
			errorText = extras.getString( "ERROR_STRING" );
			// Bundle.getInt returns 0 when STATUS_CODE is absent, which equals IAP_ERROR_NONE.
			resultStatus = extras.getInt( "STATUS_CODE" );
			itemId = extras.getString( "ITEM_ID" );
			resultObject = extras.getString( "RESULT_OBJECT" );
		}
		// Reached on every branch, so each payment result produces exactly one native callback.
		natOnPurchaseItemFinished( resultStatus, errorText, itemId, resultObject );
	}

    /**
     * Parameters for one background service call; the constructor sets defaults of items 1 to 10,
     * all item types and no date range, with mode and group taken from native code.
     */
    private class IapRequestInfo {
    	public static final int TYPE_INIT = 0;
    	public static final int TYPE_ITEMS_LIST = 1;
    	public static final int TYPE_ITEMS_INBOX = 2;

    	public int type;
    	public int mode;
    	public String packageName;
    	public String groupId;
    	public int itemFrom;
    	public int itemTo;
    	public String itemType;
    	public String dateFrom;
    	public String dateTo;

    	public IapRequestInfo( Activity activity, int _type ) {
    		type = _type;
    		mode = natGetMode();
    		packageName = activity.getPackageName();
    		groupId = natGetGroupId();
    		itemFrom = 1;
    		itemTo = 10;
    		itemType = ITEM_TYPE_ALL;
    		dateFrom = null;
    		dateTo = null;
    	}
    	
    	/**
    	 * Used for debug logging and omits itemType; a JSONException yields its message instead of
    	 * JSON.
    	 */
    	@Override
    	public String toString() {
    		String r;
    		try {
    			JSONObject obj = new JSONObject()
    				.put( "type", type )
    				.put( "mode", mode )
    				.put( "packageName", packageName )
    				.put( "groupId", groupId )
    				.put( "itemFrom", itemFrom )
    				.put( "itemTo", itemTo )
    				.put( "dateFrom", dateFrom )
    				.put( "dateTo", dateTo )
    			;
    			r = obj.toString();
    		} catch( JSONException e ) {
    			r = e.getLocalizedMessage();
    		}
    		return r;
    	}
    }

    /**
     * Unpacks the service reply; a null bundle, from a failed or unmatched call, becomes
     * statusCode -1 with the list and strings null.
     */
    private class IapResultInfo {
    	public int statusCode;
    	public final ArrayList<String> resultList;
    	public final String error;
    	public final String upgradeUrl;
    	public final IapRequestInfo request;

    	public IapResultInfo( Bundle data, IapRequestInfo r ) {
    		request = r;
    		if( null == data ) {
    			statusCode = -1;
    			resultList = null;
    			error = null;
    			upgradeUrl = null;
    		} else {
    			statusCode = data.getInt( "STATUS_CODE" );
    			resultList = data.getStringArrayList( "RESULT_LIST" );
    			error = data.getString( "ERROR_STRING" );
    			upgradeUrl = data.getString( "IAP_UPGRADE_URL" );
    		}
    	}
    }
    
    /**
     * doInBackground runs on a worker thread and onPostExecute on the thread that executed the
     * task, here the main thread, so the native callbacks run there.
     */
    private class RequestItemsTask extends AsyncTask<IapRequestInfo, Object, IapResultInfo> {
        protected IapResultInfo doInBackground( IapRequestInfo ... requests ) {
        	IapRequestInfo r = requests[0];
        	Bundle data = null;
        	sLog.d( null, "Background request: ", r );
            try {
            	if( r.type == IapRequestInfo.TYPE_INIT ) {
            		// A RemoteException leaves data null, which IapResultInfo turns into status
            		// -1.
            		data = mConnector.init( r.mode );
            	} else if( IapRequestInfo.TYPE_ITEMS_LIST == r.type ) {
    	            data = mConnector.getItemList( r.mode, r.packageName, r.groupId, r.itemFrom, r.itemTo, r.itemType );
    	        } else if( IapRequestInfo.TYPE_ITEMS_INBOX == r.type ) {
    	        	data = mConnector.getItemsInbox( r.packageName, r.groupId, r.itemFrom, r.itemTo, r.dateFrom, r.dateTo );
    	        }
			} catch (RemoteException e) {
				sLog.e( "Remote exception on background request", e );
			}
            return new IapResultInfo( data, r );
        }

        protected void onPostExecute( IapResultInfo result ) {
    		onResultInfo( result );
        }
    }



    /**
     * Dispatch follows the original request type; a type outside the three constants produces no
     * callback.
     */
    private void onResultInfo( IapResultInfo result ) {
		if( result.request.type == IapRequestInfo.TYPE_INIT ) {
			onInit( result );
		} else if( result.request.type == IapRequestInfo.TYPE_ITEMS_LIST ) {
			onItemInformationListReceived( result );
		} else if( result.request.type == IapRequestInfo.TYPE_ITEMS_INBOX ) {
			onPurchasedItemInformationListReceived( result );
		}

    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, started from the current activity.
     */
    private void startUrl( String url ) {
    	Uri uri = Uri.parse( url );
    	Intent intent = new Intent( Intent.ACTION_VIEW, uri );
    	_getActivity().startActivity( intent );
    }

	/**
	 * Posted to the main looper because it starts activities; the checks run in order: installed,
	 * then signature, then authorization.
	 */
	private void startInit() {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				Activity context = _getActivity();

				if (false == isInstalledPackage(context)) {
					sLog.i("Samsung IAP is not installed.");
					try {
			            startInstallIapActivity(context);
			            // Reported after the install page opens; if no app can open it, the catch
			            // reports the store's web address instead.
			            natOnInit( ERROR_NOT_INSTALLED, IAP_INSTALL_URL, "Samsung IAP not installed." );
					} catch (ActivityNotFoundException e) {
						sLog.w("Samsung Apps is not installed.");
						natOnInit( ERROR_NOT_INSTALLED, SAMSUNG_APPS_URL, "Samsung Apps is not installed." );
					}
				} else if( false == isValidPackage( context ) ) {
					sLog.e( "Invalid IAP package!" );
					// Reported before the install page opens, so native code learns of the invalid
					// package even if startActivity then throws.
					natOnInit( ERROR_INVALID_FINGERPRINT, IAP_INSTALL_URL, "Installed IAP package is invalid." );
					startInstallIapActivity(context);
				} else {
					startSamsungAuthorizationActivity(context);
				}
			}
		});
	}

    /**
     * Forwards the init reply as is; a failed call arrives as status -1 with null strings.
     */
    private void onInit( IapResultInfo result ) {
    	sLog.d( "IAP Initialization result: " + result.statusCode + " error:" + result.error );
    	natOnInit( result.statusCode, result.upgradeUrl, result.error );
    }


    /**
     * The list is copied into an Object array for the native side; a missing list is passed as
     * null rather than an empty array.
     */
    public void onItemInformationListReceived( IapResultInfo result ) {
        if( null != result.resultList ) {
        	Object[] values = result.resultList.toArray();
        	natOnItemsList( result.statusCode, result.upgradeUrl, result.error, values );
        } else {
        	natOnItemsList( result.statusCode, result.upgradeUrl, result.error, null );
        }
    }

    /**
     * Same conversion as for the item list, but delivered to the inbox callback.
     */
    public void onPurchasedItemInformationListReceived( IapResultInfo result ) {
        if( null != result.resultList ) {
        	Object[] values = result.resultList.toArray();
        	natOnItemsInbox( result.statusCode, result.upgradeUrl, result.error, values );
        } else {
        	natOnItemsInbox( result.statusCode, result.upgradeUrl, result.error, null );
        }
    }

    /* Implementation of functions */

	@Override
	public boolean requestInit(int transaction) {
		// Always returns true; the real outcome arrives later through natOnInit.
		startInit();
		return true;
	}
	
	@Override
	public boolean requestItemInformationList(int transaction, int itemFrom, int itemTo) {
		boolean result = false;
    	// Returns false while no connector is bound, so callers must wait for the service
    	// connection.
    	if( null != mConnector ) {
    		IapRequestInfo r = new IapRequestInfo( _getActivity(), IapRequestInfo.TYPE_ITEMS_LIST );
    		r.itemFrom = itemFrom;
    		r.itemTo = itemTo;
    		r.itemType = ITEM_TYPE_ALL;
    		new RequestItemsTask().execute( r );
    		result = true;
    	}
		return result;
	}
	
	@Override
	public boolean requestPurchasedItemInformationList(int transaction, int itemFrom, int itemTo) {
		boolean result = false;
		if( null != mConnector ) {
    		IapRequestInfo r = new IapRequestInfo( _getActivity(), IapRequestInfo.TYPE_ITEMS_INBOX );
    		r.itemFrom = itemFrom;
    		r.itemTo = itemTo;
			// The inbox covers a fixed start date up to today, with both dates formatted as
			// yyyyMMdd.
			r.dateFrom = "20100101";
			SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd" );
			r.dateTo = format.format( new Date() );
			new RequestItemsTask().execute( r );
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean requestPurchaseItem(int transaction, String itemId) {
		// Does not check mConnector, since the payment goes through the activity and not through
		// the bound service.
		String groupId = natGetGroupId();
		startPaymentMethod( _getActivity(), groupId, itemId );
		return true;
	}
	
	@Override
	public boolean isManagedBy(String installer) {
		// Treats any installer name starting with com.sec.android as this store; a null installer
		// returns false.
		return installer != null && installer.startsWith( "com.sec.android" );
	}

	@Override
	public String getDetailsUri(String packageName) {
		// Builds the store's product detail URI for the given package name.
		return "samsungapps://ProductDetail/" + packageName;
	}
}
