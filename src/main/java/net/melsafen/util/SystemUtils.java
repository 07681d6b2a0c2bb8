package net.melsafen.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemUtils {

    /**
     * The telephony device id (IMEI or MEID). Throws SecurityException without READ_PHONE_STATE.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Reads an Android system property through android.os.SystemProperties, which is not public
     * API. Returns def when the property is unset or cannot be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class, String.class)
                    .invoke(null, key, def);
            return value == null || value.length() == 0 ? def : value;
        } catch (Exception e) {
            return def;
        }
    }

}
