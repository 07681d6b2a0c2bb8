/*
 * Collects static helpers that keep no state: tablet detection from screen size class and density,
 * rial-to-toman conversion with grouped formatting, mobile number validation, keyboard hiding,
 * turning a SonSuccess error code into a user-facing message, and runtime-permission gating. Each
 * reads only its arguments, the context's resources or the Build version.
 */
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.json.SonSuccess;

public class GeneralUtil {

    private static final String TAG = "GeneralUtil";

    public static boolean isTabletDevice(Context activityContext) {
        // A device counts as a tablet if its screen size class is LARGE or XLARGE
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // and its density is one of the listed values
        if (xlarge || large) {
            // The density must equal one of these constants exactly, so a large screen at 480 dpi
            // returns false.
            DisplayMetrics metrics = activityContext.getResources().getDisplayMetrics();

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

                return true;
            }
        }
        return false;
    }

    /**
     * Example: 12345 rials becomes 1234, since integer division drops the last digit, and is
     * formatted as "1,234"; null or non-positive input gives "0".
     */
    public static String getTomanFormat(Long rial) {
        return formatAmount(getToman(rial));
    }

    public static Long getToman(Long rial) {
        return (rial != null && rial > 0) ? rial / 10L : 0;
    }

    /**
     * Locale.US symbols make the grouping separator a comma whatever the device locale; the
     * pattern has no fraction part, so no decimals are shown.
     */
    public static String formatAmount(Long num) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("###,###", dfs);
        return df.format(num);
    }

    public static boolean validateMobileNumber(String mobileNo) {
        // matches requires the whole string to fit: exactly 11 digits starting with 09. So
        // "09123456789" passes, while "+989123456789" or a number with spaces fails.
        return mobileNo != null && mobileNo.matches("09\\d{9}");
    }

    /**
     * Errors from the service lookup or the hide call are caught and ignored, so the caller never
     * sees them.
     */
    public static void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Throwable t) {
        }
    }

    /**
     * Codes with a case here replace the server's detail with a local string resource, and all
     * other codes keep getErrorDetail. If the result is still null, for example code 404 with no
     * detail, it becomes the error_number text, a space and 404.
     */
    public static String getErrorDetailStr(Context context, SonSuccess sonSuccess) {
        String errorDetail = sonSuccess.getErrorDetail();
        switch (sonSuccess.getErrorCode()) {
            case 98:
                errorDetail = context.getString(R.string.failed_connect);
                break;
            case 99:
                errorDetail = context.getString(R.string.failed_empty_result);
                break;
            case 120:
                errorDetail = context.getString(R.string.invalid_uuid);
                break;
            case 401:
                errorDetail = context.getString(R.string.failed_download_401);
                break;
            case 500:
                errorDetail = context.getString(R.string.failed_service);
                break;
            case 503:
                errorDetail = context.getString(R.string.failed_temp_down);
                break;
        }
        if (null == errorDetail)
            errorDetail = context.getString(R.string.error_number) + " " + sonSuccess.getErrorCode();

        return errorDetail;
    }

    /**
     * True only when the app targets API 23 or higher and the device also runs API 23 or higher,
     * which is when Android enforces runtime permissions.
     */
    public static boolean shouldCheckRuntimePermissions(Context context) {
        return isApplicationWithMarshmallowTargetSdkVersion(context) && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M;
    }

    public static boolean isApplicationWithMarshmallowTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

}
