/*
 * Walks the purchase screen opened by the billing service's buy intent, from entering a mobile
 * number, through the code, to the item and payment. The checks cover the result code and extras
 * the screen sets when it finishes. Store calls finish after the click, so each step waits with
 * idleUntil for the expected message. Sign-in state lives in AccountUtil, which is shared with the
 * billing service the test queries afterwards.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import net.melsafen.StoreTest;
import net.melsafen.jhub.billing.InAppBillingService2;
import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.jstore.service.URLFactory;
import net.melsafen.jhub.util.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseScreenTest extends StoreTest {

    private IInAppBillingService service;
    private Activity screen;

    @Before
    public void bind() {
        service = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(InAppBillingService2.class).onBind(new Intent()));
    }

    /**
     * This first confirms that the buy intent resolves to InAppFacadeActivity through the
     * manifest. setup() then creates, starts and resumes the screen.
     */
    private void open(String sku, String type) throws Exception {
        Bundle buy = service.getBuyIntent(3, packageName, sku, type, "payload-1");
        Intent intent = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        assertEquals(InAppFacadeActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        screen = Robolectric.buildActivity(InAppFacadeActivity.class, intent).setup().get();
    }

    private String message() {
        return ((TextView) screen.findViewById(R.id.inapp_message)).getText().toString();
    }

    private void enter(String text) {
        ((TextView) screen.findViewById(R.id.inapp_input)).setText(text);
        screen.findViewById(R.id.inapp_button).performClick();
    }

    private void awaitMessage(final int resId) throws Exception {
        idleUntil(() -> message().equals(screen.getString(resId)));
    }

    private void awaitItem() throws Exception {
        // The store prices gas at 25000. getTomanFormat divides by ten, as UtilTest shows with
        // 12345 giving "1,234", so the screen shows 2,500.
        idleUntil(() -> message().equals("A tank of gas\n2,500 Toman"));
    }

    private int responseCode() {
        return shadowOf(screen).getResultIntent().getIntExtra("RESPONSE_CODE", -1);
    }

    @Test
    public void typedSignInShowsItemAndUnpaidEndsInErrorDialog() throws Exception {
        open("gas", "inapp");
        assertEquals(screen.getString(R.string.enter_mobile), message());
        // "0912" fails the mobile check at once, so no wait is needed.
        enter("0912");
        assertEquals(screen.getString(R.string.invalid_mobile), message());

        enter(NUMBER);
        awaitMessage(R.string.enter_code);
        enter(store.getCode(NUMBER));
        awaitItem();
        // A ticket is saved only once the code has been accepted.
        assertTrue(AccountUtil.getAccountTicket() != null);

        // Payments are not allowed here, so pressing the button ends in the error dialog instead
        // of a purchase.
        screen.findViewById(R.id.inapp_button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The payment was not made.",
                ((TextView) dialog.findViewById(R.id.dialogpal_message)).getText().toString());
        // Closing the dialog finishes the screen with RESULT_CANCELED and RESPONSE_CODE 6.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(6, responseCode());
    }

    @Test
    public void smsCodeSignsInAndPaymentReturnsTheListedPurchase() throws Exception {
        open("gas", "inapp");
        enter(NUMBER);
        awaitMessage(R.string.enter_code);
        // This time the code arrives by SMS and not by typing. SmsReceiverTest shows which sender
        // and text are accepted.
        receiveSms("500014441444", "Your IranCell code is " + store.getCode(NUMBER));
        awaitItem();

        store.allowPayments(true);
        screen.findViewById(R.id.inapp_button).performClick();
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, responseCode());
        Bundle purchases = service.getPurchases(3, packageName, "inapp", null);
        Intent result = shadowOf(screen).getResultIntent();
        // The screen returns the same purchase data and signature that getPurchases lists
        // afterwards.
        assertEquals(purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0),
                result.getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals(purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0),
                result.getStringExtra("INAPP_DATA_SIGNATURE"));
        // The developer payload given to getBuyIntent in open() is carried into the purchase data.
        assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("\"developerPayload\":\"payload-1\""));
    }

    @Test
    public void rejectedTicketGoesBackToSignInAndBackCancels() throws Exception {
        // The store rejects this saved ticket, so the screen clears it and goes back to asking for
        // a mobile number.
        AccountUtil.saveAccountLogin("someone", "expired-ticket");
        open("gas", "inapp");
        awaitMessage(R.string.enter_mobile);
        assertNull(AccountUtil.getAccountTicket());

        screen.onBackPressed();
        // Back pressed at sign-in finishes the screen with code 1.
        assertEquals(1, responseCode());
    }

    @Test
    public void stepWithoutConnectionRunsAgainOnReconnect() throws Exception {
        signIn();
        String storeUrl = URLFactory.URL_BASE;
        // A free port is taken and then closed, so every request to it is refused and the step
        // fails with the failed_connect message.
        ServerSocket closed = new ServerSocket(0);
        URLFactory.URL_BASE = "http://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        open("gas", "inapp");
        awaitMessage(R.string.failed_connect);

        // The real address is restored first, so the retry after the broadcast reaches the store.
        URLFactory.URL_BASE = storeUrl;
        // Android grants a normal permission that the manifest asks for at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Thread.sleep(1600);
        // A connectivity broadcast, sent 1.6 seconds later, makes the screen run the failed step
        // again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitItem();
    }

}
