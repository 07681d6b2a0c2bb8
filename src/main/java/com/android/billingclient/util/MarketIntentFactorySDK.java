package com.android.billingclient.util;

/**
 * Keeps whether billing must go through this SDK even where a market app could serve it.
 */
public class MarketIntentFactorySDK {

    private static boolean forceToUseSDK = false;

    public static void setForceToUseSDK(boolean forceToUseSDK) {
        MarketIntentFactorySDK.forceToUseSDK = forceToUseSDK;
    }

}
