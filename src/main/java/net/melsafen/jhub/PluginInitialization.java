/*
 * Entry points for plugin hosts that start the SDK from an Activity or a React context instead of
 * a CharkhoneSdkApp subclass. The initSDK overloads build the two-element secrets array from
 * separate strings. Every method forwards to CharkhoneSdkApp.initSdk and, when given a platform,
 * passes it to setPlatform first.
 */
package net.melsafen.jhub;

import android.app.Activity;
import android.content.Context;

public class PluginInitialization {

    /**
     * Unlike the initSDK overloads, this takes a Context and stores it unchanged instead of
     * calling getApplicationContext.
     */
    public static void initReactSdk(Context applicationContext, String[] secrets, boolean forceToUseSdk) {
        CharkhoneSdkApp.setPlatform("react");
        CharkhoneSdkApp.initSdk(applicationContext, secrets, forceToUseSdk);
    }

    public static void initSDK(Activity activity, String secOne, String secTwo, String platform) {
        CharkhoneSdkApp.setPlatform(platform);
        String secrets[] = {secOne, secTwo};
        // The activity's application context is stored as the SDK context, so a destroyed activity
        // is not kept. The overloads without forceToUseSdk always set that flag to false.
        CharkhoneSdkApp.initSdk(activity.getApplicationContext(), secrets);
    }

    public static void initSDK(Activity activity, String secOne, String secTwo) {
        // A null secOne or secTwo still gives an array of length 2, so the length check passes and
        // key parsing throws RuntimeException instead.
        String secrets[] = {secOne, secTwo};
        CharkhoneSdkApp.initSdk(activity.getApplicationContext(), secrets);
    }

    public static void initSDK(Activity activity, String secOne, String secTwo, boolean forceToUseSdk, String platform) {
        CharkhoneSdkApp.setPlatform(platform);
        String secrets[] = {secOne, secTwo};
        CharkhoneSdkApp.initSdk(activity.getApplicationContext(), secrets, forceToUseSdk);
    }

    public static void initSDK(Activity activity, String secOne, String secTwo, boolean forceToUseSdk) {
        String secrets[] = {secOne, secTwo};
        CharkhoneSdkApp.initSdk(activity.getApplicationContext(), secrets, forceToUseSdk);
    }
}
