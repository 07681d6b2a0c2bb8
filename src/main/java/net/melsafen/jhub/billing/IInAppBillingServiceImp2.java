/*
 * Serves the in-app billing interface for this app's own package. Each call first checks that the
 * caller names this application's package, then that the API version is at least 3. Product
 * details, purchase lists, consumption and subscription cancellation each run as a Callable on a
 * new single-thread executor that calls JHubService, while the calling thread blocks on the
 * Future. Server error codes become response codes: zero or null means OK, 500 becomes ERROR, and
 * any other code has 250 subtracted. getBuyIntent makes no server call and wraps an Intent for a
 * facade activity in a one-shot PendingIntent.
 */
package net.melsafen.jhub.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melsafen.jhub.CharkhoneSdkApp;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.AccountUtil;

/**
 * Binder stub returned by InAppBillingService2.onBind; every public method below is an entry point
 * of the billing interface and answers synchronously.
 */
public class IInAppBillingServiceImp2 extends IInAppBillingService.Stub {

	/**
	 * Values written under RESPONSE_CODE; the 250 shift applied to server codes lands, for
	 * example, 253 on 3 and 257 on 7.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * Keys of the request Bundle; only ITEM_ID_LIST is read, by getSkuDetails.
	 */
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static final String TAG = IInAppBillingServiceImp2.class.getSimpleName();

	/**
	 * Service used as the Context when getBuyIntent creates its PendingIntent.
	 */
	private InAppBillingService2 inAppBillingService;

	public IInAppBillingServiceImp2(InAppBillingService2 inAppBillingService) {
		this.inAppBillingService = inAppBillingService;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		// The type argument is ignored here. A foreign package gets 3, and apiVersion 2 is logged
		// and also gets 3, while apiVersion 3 or higher gets 0.
		if (!validatePackageForSdkUse(packageName))
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		if (apiVersion >= 3) {
			return BILLING_RESPONSE_RESULT_OK;
		} else {
			Log.e(CharkhoneSdkApp.TAG, TAG + "#Billing not supported for api version: " + apiVersion);
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, final String type, final Bundle skusBundle) throws RemoteException {
		// A foreign package gets null here rather than a Bundle, unlike isBillingSupported, which
		// returns a code.
		if (!validatePackageForSdkUse(packageName))
			return null;

		// Any non-OK answer is reported as BILLING_UNAVAILABLE.
		int ret = isBillingSupported(apiVersion, packageName, type);
		if (ret != BILLING_RESPONSE_RESULT_OK) {
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return rv;
		}

		if (skusBundle == null) {
			Log.e(CharkhoneSdkApp.TAG, TAG + "#null bundle sent to getSkuDetails");
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return rv;
		}

		// Filled on the worker thread and handed back through the Future; final so the anonymous
		// Callable can capture it.
		final Bundle detailsBundle = new Bundle();
		// The server call runs on its own thread, and res.get() below makes the caller wait for
		// it, so the method still returns a finished Bundle.
		ExecutorService es = Executors.newFixedThreadPool(1);
		Future res = es.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {

				ArrayList<String> skusListInput = skusBundle.getStringArrayList(GET_SKU_DETAILS_ITEM_LIST);
				// A missing ITEM_ID_LIST is sent to the server as an empty JSON array instead of
				// failing.
				if (skusListInput == null)
					skusListInput = new ArrayList<String>();

				String skusListInputGson = new Gson().toJson(skusListInput);

				SonSkuDetails skuListDetails = JHubService.getInstance().getSkuListDetails(skusListInputGson, type, packageName);
				// Null or 0 means success. 500 maps to ERROR (6), and any other code is shifted,
				// e.g. 254 becomes 4, ITEM_UNAVAILABLE.
				if (skuListDetails.getErrorCode() != null && skuListDetails.getErrorCode() != 0) {
					Log.e(CharkhoneSdkApp.TAG, TAG + "#query skuDetails returned error code " + skuListDetails.getErrorCode());
					if (skuListDetails.getErrorCode() == 500)
						detailsBundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					else
						detailsBundle.putInt(RESPONSE_CODE, skuListDetails.getErrorCode() - 250);
					return detailsBundle;
				}

				try {
					// The cast expects getSkus to return an ArrayList; a failing cast or put is
					// caught below and reported as ERROR.
					detailsBundle.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, (ArrayList<String>) skuListDetails.getSkus());
					detailsBundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				} catch (Throwable e) {
					detailsBundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					Log.e(CharkhoneSdkApp.TAG, TAG + "#failed parsing result", e);
				}
				return detailsBundle;

			}
		});

		try {
			// get() blocks until call() returns. An exception inside call(), such as a null
			// response from JHubService, arrives here wrapped and becomes ERROR.
			return (Bundle) res.get();
		} catch (Throwable e) {
			e.printStackTrace();
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			return rv;
		}
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		if (!validatePackageForSdkUse(packageName))
			return null;

		int ret = isBillingSupported(apiVersion, packageName, type);
		if (ret != BILLING_RESPONSE_RESULT_OK) {
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return rv;
		}
		if (sku == null || packageName == null || type == null) {
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return rv;
		}

		// setPackage limits resolution to packageName, which validatePackageForSdkUse has already
		// forced to be this app's package.
		Intent intent = new Intent("net.melsafen.jhub.inappsdk.jstore.activity.InAppFacadeActivity");
		intent.setPackage(packageName);

		// The extras carry the whole purchase request to the facade activity; developerPayload may
		// be null.
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", developerPayload);
		intent.putExtra("type", type);
		intent.putExtra("packageName", packageName);

		// A fresh time-seeded request code keeps each buy intent separate. PendingIntent matching
		// ignores extras, so a repeated code could return an existing PendingIntent that still
		// carries an earlier sku.
		Random random = new Random(System.currentTimeMillis());

		PendingIntent purchaseIntent = PendingIntent.getActivity(inAppBillingService, random.nextInt(),
				intent, PendingIntent.FLAG_ONE_SHOT);

		Bundle retval = new Bundle();
		// The client sends this PendingIntent to start the purchase flow; FLAG_ONE_SHOT lets it be
		// sent only once.
		retval.putParcelable(RESPONSE_BUY_INTENT, purchaseIntent);
		retval.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);

		return retval;
	}

	@Override
	public Bundle getPurchases(int apiVersion, final String packageName, final String type, final String continuationToken) throws RemoteException {
		if (!validatePackageForSdkUse(packageName))
			return null;

		int ret = isBillingSupported(apiVersion, packageName, type);
		if (ret != BILLING_RESPONSE_RESULT_OK) {
			Bundle rv = new Bundle();
			rv.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return rv;
		}

		ExecutorService es = Executors.newFixedThreadPool(1);
		Future res = es.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Bundle bundle = null;
				try {
					bundle = new Bundle();

					// Purchases are queried per account ticket, so a missing ticket ends with
					// ERROR before any server call.
					String accountTicket = AccountUtil.getAccountTicket();
					if (accountTicket == null) {
						Log.e(CharkhoneSdkApp.TAG, TAG + "#no login to query purchases.");
						bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						return bundle;
					}
					// continuationToken is passed through unchanged for paging.
					SonPurchaseList purchases = JHubService.getInstance().getPurchases(accountTicket, type, packageName, continuationToken);
					// Same mapping as getSkuDetails: 500 gives ERROR, and e.g. 258 becomes 8,
					// ITEM_NOT_OWNED.
					if (purchases.getErrorCode() != null && purchases.getErrorCode() != 0) {
						if (purchases.getErrorCode() == 500) {
							Log.e(CharkhoneSdkApp.TAG, TAG + "#Server Error");
							bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						} else
							bundle.putInt(RESPONSE_CODE, purchases.getErrorCode() - 250);
					} else {
						try {
							// Lists are put one by one, so a failing cast on a later list leaves
							// earlier lists in the bundle, with RESPONSE_CODE set to ERROR.
							bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, (ArrayList<String>) purchases.getSkus());
							bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST,
									(ArrayList<String>) purchases.getPurchases());
							bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, (ArrayList<String>) purchases.getSignatures());
							bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
						} catch (Exception e) {
							Log.e(CharkhoneSdkApp.TAG, TAG + "#failed", e);
							bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						}
					}
					return bundle;
				} catch (Exception e) {
					Log.e(CharkhoneSdkApp.TAG, TAG + "#failed querying purchases", e);
					// Replaces any partly filled bundle with a new one that holds only ERROR.
					bundle = new Bundle();
					bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					return bundle;
				}

			}
		});

		try {
			return (Bundle) res.get();
		} catch (Throwable e) {
			Log.e(CharkhoneSdkApp.TAG, TAG + "#failed querying purchases", e);

			Bundle bundle = new Bundle();
			bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			return bundle;
		}
	}

	@Override
	public int consumePurchase(int apiVersion, final String packageName, final String purchaseToken) throws RemoteException {
		if (!validatePackageForSdkUse(packageName))
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		// Type is passed as null because isBillingSupported does not read it.
		int ret = isBillingSupported(apiVersion, packageName, null);
		if (ret != BILLING_RESPONSE_RESULT_OK) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		ExecutorService es = Executors.newFixedThreadPool(1);
		Future res = es.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Bundle bundle = null;
				try {
					String accountTicket = AccountUtil.getAccountTicket();
					if (accountTicket == null) {
						Log.e(CharkhoneSdkApp.TAG, TAG + "#failed consuming purchase: no login");
						bundle = new Bundle();
						bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						return bundle;
					}

					// The Bundle only carries the response code back through the Future; the
					// method returns just that int.
					bundle = new Bundle();
					SonSuccess sonSuccess = JHubService.getInstance().consumePurchase(accountTicket, purchaseToken, packageName);

					// A server code of 500 gives ERROR; others are shifted by 250, e.g. 258 gives
					// 8.
					if (sonSuccess.getErrorCode() != null && sonSuccess.getErrorCode() != 0) {
						if (sonSuccess.getErrorCode() == 500) {
							Log.e(CharkhoneSdkApp.TAG, TAG + "#Server Error");
							bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						} else
							bundle.putInt(RESPONSE_CODE, sonSuccess.getErrorCode() - 250);
					} else
						bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
					return bundle;
				} catch (Throwable e) {
					Log.e(CharkhoneSdkApp.TAG, TAG + "#failed consuming purchase", e);
					bundle = new Bundle();
					bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					return bundle;
				}
			}
		});

		try {
			// Each path of call() puts RESPONSE_CODE, so getInt reads a code that was set; a
			// failure inside get() yields ERROR.
			Bundle b = (Bundle) res.get();
			return b.getInt(RESPONSE_CODE);
		} catch (Throwable e) {
			Log.e(CharkhoneSdkApp.TAG, TAG + "#failed consuming purchase", e);
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	@Override
	public int cancelSubscribe(int apiVersion, final String packageName, final String purchaseToken) throws RemoteException {
		if (!validatePackageForSdkUse(packageName))
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		int ret = isBillingSupported(apiVersion, packageName, null);
		if (ret != BILLING_RESPONSE_RESULT_OK) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		ExecutorService es = Executors.newFixedThreadPool(1);
		Future res = es.submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Bundle bundle = null;
				try {
					String accountTicket = AccountUtil.getAccountTicket();
					if (accountTicket == null) {
						Log.e(CharkhoneSdkApp.TAG, TAG + "#failed cancel subscription: no login");
						bundle = new Bundle();
						bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						return bundle;
					}

					bundle = new Bundle();
					SonSuccess sonSuccess = JHubService.getInstance().cancelRenewSubscribe(accountTicket, purchaseToken,
							packageName);

					// 500 gives ERROR; any other non-zero code is shifted down by 250.
					if (sonSuccess.getErrorCode() != null && sonSuccess.getErrorCode() != 0) {
						if (sonSuccess.getErrorCode() == 500) {
							Log.e(CharkhoneSdkApp.TAG, TAG + "#Server Error");
							bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
						} else
							bundle.putInt(RESPONSE_CODE, sonSuccess.getErrorCode() - 250);
					} else
						bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
					return bundle;
				} catch (Throwable e) {
					Log.e(CharkhoneSdkApp.TAG, TAG + "#failed cancel subscription", e);
					bundle = new Bundle();
					bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
					return bundle;
				}
			}
		});

		try {
			Bundle b = (Bundle) res.get();
			return b.getInt(RESPONSE_CODE);
		} catch (Throwable e) {
			Log.e(CharkhoneSdkApp.TAG, TAG + "#failed cancel subscription", e);
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	/**
	 * Every public method calls this first. A null packageName fails the equals check and is
	 * rejected like any other package.
	 */
	private boolean validatePackageForSdkUse(String packageName) {
		/*
		 * Only calls made on behalf of this application's own package are served.
		 */
		String targetPackageName = CharkhoneSdkApp.getMe().getPackageName();
		if (!targetPackageName.equals(packageName)) {
			return false;
		} else {
			return true;
		}
	}

}
