package com.android.vending;

import android.os.Bundle;

/**
 * The in-app billing calls that an app makes on the bound InAppBillingService2.
 */
interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    int cancelSubscribe(int apiVersion, String packageName, String purchaseToken);
}
