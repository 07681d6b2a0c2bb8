/*
 * Covers the small helpers used across the SDK: DialogPal's alert, GeneralUtil's price, mobile
 * number, error text and device checks, and AccountUtil's saved login. It runs under the
 * ExampleApp application so that resources and UserPrefs are available.
 */
package net.melsafen.jhub.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ExampleApp;
import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.json.SonSuccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class UtilTest {

    /**
     * Builds a SonSuccess with Gson from JSON, the same way a reply would be read. errorDetail is
     * left out when detail is null.
     */
    private static SonSuccess error(int code, String detail) {
        return new com.google.gson.Gson().fromJson(
                "{\"errorCode\":" + code + (detail == null ? "" : ",\"errorDetail\":\"" + detail + "\"") + "}",
                SonSuccess.class);
    }

    @Test
    public void alertShowsItsTextAndItsButtonEndsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<DialogInterface> dismissed = new ArrayList<>();
        DialogPal.alert(activity, "Title", "Message", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed.add(dialog);
            }
        });
        // Queued main-thread work runs first, so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.dialogpal_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.dialogpal_message)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(android.R.id.button1)).getText().toString());
        // The dialog cannot be cancelled, so only its button ends it. One click runs the dismiss
        // listener once and hides the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(1, dismissed.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tomanAndMobileNumberRules() {
        // 12345 divided by ten is 1234.5, shown as "1,234", so the fraction is dropped. A null or
        // negative amount gives "0".
        assertEquals("1,234", GeneralUtil.getTomanFormat(12345L));
        assertEquals("0", GeneralUtil.getTomanFormat(null));
        assertEquals("0", GeneralUtil.getTomanFormat(-50L));
        // Only the 11-digit form starting with 09 passes. The 10-digit and 12-digit forms and null
        // are rejected.
        assertTrue(GeneralUtil.validateMobileNumber("09123456789"));
        assertFalse(GeneralUtil.validateMobileNumber("9123456789"));
        assertFalse(GeneralUtil.validateMobileNumber("091234567890"));
        assertFalse(GeneralUtil.validateMobileNumber(null));
    }

    @Test
    public void errorTextComesFromTheCodeOrTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        // Code 98 always gives the failed_connect text, even with a detail present. Code 500
        // without a detail gives failed_service.
        assertEquals(app.getString(R.string.failed_connect), GeneralUtil.getErrorDetailStr(app, error(98, "x")));
        assertEquals(app.getString(R.string.failed_service), GeneralUtil.getErrorDetailStr(app, error(500, null)));
        // Any other code shows the server's detail when there is one, and otherwise "Error number"
        // followed by the code.
        assertEquals("Sold out", GeneralUtil.getErrorDetailStr(app, error(254, "Sold out")));
        assertEquals("Error number 42", GeneralUtil.getErrorDetailStr(app, error(42, null)));
    }

    @Test
    public void deviceChecks() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(GeneralUtil.shouldCheckRuntimePermissions(app));
        assertFalse(GeneralUtil.isTabletDevice(app));
        // An xlarge screen counts as a tablet at mdpi but not at xxhdpi, so density matters as
        // well as size.
        RuntimeEnvironment.setQualifiers("xlarge-mdpi");
        assertTrue(GeneralUtil.isTabletDevice(app));
        RuntimeEnvironment.setQualifiers("xlarge-xxhdpi");
        assertFalse(GeneralUtil.isTabletDevice(app));
        // A null argument must not throw.
        GeneralUtil.hideKeyboard(null);
    }

    @Test
    public void savedLoginUntilRemoved() {
        // Saving a login stores both the ticket and the latest username, and removeAccount clears
        // both.
        AccountUtil.saveAccountLogin("user1", "ticket-1");
        assertEquals("ticket-1", AccountUtil.getAccountTicket());
        assertEquals("user1", UserPrefs.get(UserPrefs.PREFS_LATEST_USERNAME));
        AccountUtil.removeAccount();
        assertNull(AccountUtil.getAccountTicket());
        assertNull(UserPrefs.get(UserPrefs.PREFS_LATEST_USERNAME));
    }

}
