/*
 * Gathers hardware, display and telephony details and copies them into a ReqClientData request.
 * initStatics must run first, and CharkhoneSdkApp.initSdk calls it; it fills the device id,
 * subscriber id and operator name, with fallbacks. getHeaderParams then builds a string-valued map
 * and caches it in a static field. setDeviceInfo reads that map and parses the numeric masks back
 * to long. The masks come from ApkHash, applied to lists of feature names, ABIs and the screen
 * dpi.
 */
package net.melsafen.jhub;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.jhub.json.ReqClientData;
import net.melsafen.jhub.util.ApkHash;
import net.melsafen.util.SystemUtils;

public class DeviceInfo {

    /**
     * Lazily created by getInstance; all other members are static and do not touch this instance.
     */
    static private DeviceInfo info = null;

    /**
     * Cache of the values copied by setDeviceInfo; every value is stored as a String, including
     * the masks.
     */
    static private HashMap<String, Object> deviceInfoHash;

    private static String deviceId;
    private static String subscriberId;
    private static String operatorName;

    public static DeviceInfo getInstance() {
        if (info == null)
            info = new DeviceInfo();
        return info;
    }

    /**
     * An exception while reading telephony values, for example a SecurityException, is only
     * printed; the fallbacks below then replace whatever is still null.
     */
    public static void initStatics() {
        try {
            deviceId = SystemUtils.getDeviceId(CharkhoneSdkApp.getMe());
            TelephonyManager telephonyManager = (TelephonyManager) CharkhoneSdkApp.getMe().getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();
            operatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields read before a failure keep their value: if getSubscriberId throws, deviceId stays
        // as read, and the two later fields keep any earlier value or get their defaults.
        deviceId = deviceId == null ? "0000000000" : deviceId;
        subscriberId = subscriberId == null ? "0000000000" : subscriberId;
        operatorName = operatorName == null ? "Unknown" : operatorName;
    }

    private static Map<String, Object> getHeaderParams() {

        // Rebuilt only when absent or when the stored gpuMask is the string "0". getGpuMask
        // returns -1, stored as "-1", so after the first build the cached map is reused. A later
        // initStatics run, such as a new deviceId, is therefore not reflected.
        if (deviceInfoHash == null || deviceInfoHash.get("gpuMask").equals("0")) {

            deviceInfoHash = new HashMap<>();
            deviceInfoHash.put("brand", Build.BRAND);
            deviceInfoHash.put("model", Build.MODEL);
            deviceInfoHash.put("fingerprint", Build.FINGERPRINT);
            deviceInfoHash.put("layout", getScreenLayout());
            deviceInfoHash.put("imei", deviceId);
            deviceInfoHash.put("imsi", subscriberId);
            deviceInfoHash.put("netIdent", operatorName);
            // Build.VERSION.SDK is a string; setDeviceInfo parses it again instead of reading this
            // entry.
            deviceInfoHash.put("apiLevel", Build.VERSION.SDK);
            deviceInfoHash.put("nativeMask", String.valueOf(getNativeMask()));
            deviceInfoHash.put("densityMask", String.valueOf(getDensityMask()));
            deviceInfoHash.put("featureMask", String.valueOf(getFeatureMask()));
            deviceInfoHash.put("gpuMask", String.valueOf(getGpuMask()));

        }

        return deviceInfoHash;

    }

    public static void setDeviceInfo(ReqClientData reqClientData) {
        // Called only to make sure deviceInfoHash is filled; the static field is then read
        // directly.
        getHeaderParams();

        reqClientData.setBrand((String) deviceInfoHash.get("brand"));
        reqClientData.setModel((String) deviceInfoHash.get("model"));
        reqClientData.setFingerprint((String) deviceInfoHash.get("fingerprint"));
        reqClientData.setLayout((String) deviceInfoHash.get("layout"));
        reqClientData.setImei((String) deviceInfoHash.get("imei"));
        reqClientData.setImsi((String) deviceInfoHash.get("imsi"));
        reqClientData.setNetIdent((String) deviceInfoHash.get("netIdent"));
        reqClientData.setApiLevel(Integer.parseInt(Build.VERSION.SDK));
        // The masks were stored with String.valueOf, so parsing restores the original long, for
        // example -1 for gpuMask.
        reqClientData.setNativeMask(Long.parseLong((String) deviceInfoHash.get("nativeMask")));
        reqClientData.setDensityMask(Long.parseLong((String) deviceInfoHash.get("densityMask")));
        reqClientData.setFeatureMask(Long.parseLong((String) deviceInfoHash.get("featureMask")));
        reqClientData.setGpuMask(Long.parseLong((String) deviceInfoHash.get("gpuMask")));

    }

    private static String getDpi() {
        int density = CharkhoneSdkApp.getMe().getResources().getDisplayMetrics().densityDpi;
        return density + "";
    }

    private static String getScreenLayout() {
        String sizeName;
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout;
        // SCREENLAYOUT_SIZE_UNDEFINED falls to the default label.
        switch (CharkhoneSdkApp.getMe().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "XLARGE";
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                sizeName = "LONG_NO";
                break;
            case Configuration.SCREENLAYOUT_LONG_YES:
                sizeName = "LONG_YES";
                break;
            case Configuration.SCREENLAYOUT_LONG_MASK:
                sizeName = "LONG_MASK";
                break;
            default:
                sizeName = "UNDEFINED";
        }
        return sizeName;
    }

    private static long getFeatureMask() {
        PackageManager packageManager = CharkhoneSdkApp.getMe().getPackageManager();
        // A null feature array yields an empty list, which is still passed to ApkHash.feature.
        FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
        List<String> features = new ArrayList<String>();
        if (featuresList != null) {
            for (FeatureInfo f : featuresList) {
                features.add(f.name);
            }
        }
        return ApkHash.feature(features);
    }

    private static long getNativeMask() {
        List<String> natives = new ArrayList<String>();
        // ABIs from several sources are appended without removing duplicates, so the same ABI can
        // appear more than once in the list given to ApkHash.nativeAbi.
        natives.add(Build.CPU_ABI);
        natives.add(Build.CPU_ABI2);
        natives.add(SystemUtils.getSystemProperty("ro.product.cpu.abi3", ""));
        natives.add(SystemUtils.getSystemProperty("ro.product.cpu.abi4", ""));

        // SUPPORTED_ABIS exists only from API 21 (LOLLIPOP), hence the version check before
        // reading it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            for (String supportedAbi : Build.SUPPORTED_ABIS) {
                natives.add(supportedAbi);
            }
        }
        return ApkHash.nativeAbi(natives);
    }

    private static long getGpuMask() {
        return -1;
    }

    private static long getDensityMask() {
        List<String> densities = new ArrayList<String>();
        // Only the current densityDpi goes into the list, as a decimal string such as "480".
        densities.add(getDpi());
        return ApkHash.density(densities);
    }

}
