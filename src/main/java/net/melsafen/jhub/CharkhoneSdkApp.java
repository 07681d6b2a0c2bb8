/*
 * Holds process-wide SDK state: the application context, an RSA private key built from two numeric
 * secret strings, and the force-SDK flag. A subclass supplies the secrets through getSecrets, and
 * onCreate passes them to initSdk; other callers can invoke initSdk directly. Each initSdk
 * overload stores the context first, so getMe works even if secret validation then throws. It then
 * builds signKey, records the flag and calls DeviceInfo.initStatics, which reads the context
 * stored here.
 */
package net.melsafen.jhub;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.util.Log;

import com.android.billingclient.util.MarketIntentFactorySDK;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

public abstract class CharkhoneSdkApp extends Application {

    /**
     * Set by every successful initSdk call from the two secrets; stays null until one succeeds.
     */
    public static RSAPrivateKey signKey;
    public static String TAG = "CharkhoneSdkApp";

    private static Context me;

    /**
     * Returns null after logging when no initSdk call has run yet; checkPermission uses the result
     * without a null check.
     */
    public static Context getMe() {
        if (me == null) {
            Log.e(TAG, "You must initialize CharkhoneSdkApp first. Make sure your Application class extends CharkhoneSdkApp or call initSdk directly.");
        }
        return me;
    }

    private static void setMe(Context context) {
        me = context;
    }

    public static boolean forceToUseSDK = false;

    private static final int SDK_VERSION = 1000002;

    public CharkhoneSdkApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getSecrets must return exactly two numeric strings here, or application startup throws
        // IllegalArgumentException or RuntimeException.
        initSdk(this, getSecrets());
    }

    public abstract String[] getSecrets();

    @Keep
    public static void setPlatform(String platform) {
    }

    @Deprecated
    @Keep
    public static void initSdk(Context applicationContext, String[] secrets, boolean forceToUseSdk, Integer iconId) {
        // iconId parameter is not used currently
        initSdk(applicationContext, secrets, forceToUseSdk);
    }

    @Deprecated
    @Keep
    public static void initSdk(Context applicationContext, String[] secrets, Integer iconId) {
        // iconId parameter is not used currently
        initSdk(applicationContext, secrets);
    }

    public static void initSdk(Context applicationContext, String[] secrets, boolean forceToUseSdk) {
        setMe(applicationContext);
        MarketIntentFactorySDK.setForceToUseSDK(forceToUseSdk);
        // When this check throws, the context and the MarketIntentFactorySDK flag are already set,
        // while signKey and forceToUseSDK keep their earlier values.
        if (secrets == null || secrets.length != 2) {
            throw new IllegalArgumentException("secrets parameter must be an numeric array of length 2.");
        }
        signKey = makePrivateKeyFromString(secrets[0], secrets[1]);
        forceToUseSDK = forceToUseSdk;
        // Runs last because it reads the context stored above through getMe.
        DeviceInfo.initStatics();
    }

    public static void initSdk(Context applicationContext, String[] secrets) {
        setMe(applicationContext);
        MarketIntentFactorySDK.setForceToUseSDK(false);
        if (secrets == null || secrets.length != 2) {
            throw new IllegalArgumentException("secrets parameter must be an numeric array of length 2.");
        }
        signKey = makePrivateKeyFromString(secrets[0], secrets[1]);
        forceToUseSDK = false;
        DeviceInfo.initStatics();
    }

    public static boolean checkPermission(String permission) {
        int res = getMe().checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static int getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The first secret becomes the modulus and the second the private exponent. Both are trimmed
     * and parsed as base-10 integers, so " 123 " is accepted but "0x7B" or an empty string fails.
     * Any parse or key-spec error, including a null secret, is rethrown as RuntimeException with
     * the cause attached.
     */
    private static RSAPrivateKey makePrivateKeyFromString(String mod, String exp) {
        try {
            BigInteger m = new BigInteger(mod.trim());
            BigInteger e = new BigInteger(exp.trim());
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) fact.generatePrivate(keySpec);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse secret keys. Secret key items should contain numeric characters only.", e);
        }
    }

}
