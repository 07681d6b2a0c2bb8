/*
 * Binds InAppBillingService2 inside Robolectric and calls it through the billing AIDL interface,
 * checking the response codes and bundles it returns. Purchases are set up by signing in and
 * paying through JHubService against the test store. The resulting tokens are then used to check
 * the consume and cancel rules.
 */
package net.melsafen.jhub.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import net.melsafen.StoreTest;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.service.JHubService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillingServiceTest extends StoreTest {

    private IInAppBillingService service;

    @Before
    public void bind() {
        // Stub.asInterface wraps the binder returned from onBind, so the test calls the service
        // just as a bound client would.
        service = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(InAppBillingService2.class).onBind(new Intent()));
    }

    /**
     * A purchase needs a factor first, then a payment against that factor's id. A null error code
     * means the payment went through.
     */
    private void buy(String ticket, long articleId, String type) {
        SonFactor factor = JHubService.getInstance().makeFactor(ticket, articleId, type, "MTN", null);
        assertNull(JHubService.getInstance().payByMtn(ticket, factor.getFactorId(), type).getErrorCode());
    }

    /**
     * The token is taken from the first purchase's JSON. The regex keeps only the value of
     * "purchaseToken".
     */
    private static String token(Bundle purchases) {
        return purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)
                .replaceAll(".*\"purchaseToken\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void answersOnlyItsOwnPackageFromApiVersion3() throws Exception {
        // API version 3 for the app's own package gives 0. Version 2, or any other package, gives
        // 3.
        assertEquals(0, service.isBillingSupported(3, packageName, "inapp"));
        assertEquals(3, service.isBillingSupported(2, packageName, "inapp"));
        assertEquals(3, service.isBillingSupported(3, "com.other.app", "inapp"));
        assertNull(service.getSkuDetails(3, "com.other.app", "inapp", new Bundle()));
        assertNull(service.getBuyIntent(3, "com.other.app", "gas", "inapp", null));
        assertEquals(3, service.consumePurchase(3, "com.other.app", "token"));
    }

    @Test
    public void skuDetailsOfTheRequestedType() throws Exception {
        Bundle skus = new Bundle();
        // "gas" is an inapp item and "none" is unknown, so a subs query returns only "premium".
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("gas", "premium", "none")));
        Bundle details = service.getSkuDetails(3, packageName, "subs", skus);
        assertEquals(0, details.getInt("RESPONSE_CODE"));
        assertEquals(Arrays.asList("{\"productId\":\"premium\",\"type\":\"subs\",\"price\":120000,\"title\":\"Premium\"}"),
                details.getStringArrayList("DETAILS_LIST"));
        // A null SKU bundle is answered with code 5.
        assertEquals(5, service.getSkuDetails(3, packageName, "subs", null).getInt("RESPONSE_CODE"));
    }

    @Test
    public void buyIntentCarriesTheRequest() throws Exception {
        Bundle buy = service.getBuyIntent(3, packageName, "gas", "inapp", "payload");
        assertEquals(0, buy.getInt("RESPONSE_CODE"));
        // The shadow exposes the Intent saved in the PendingIntent, which lets the test read its
        // action and extras.
        Intent intent = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        assertEquals("net.melsafen.jhub.inappsdk.jstore.activity.InAppFacadeActivity", intent.getAction());
        assertEquals("gas", intent.getStringExtra("sku"));
        assertEquals("inapp", intent.getStringExtra("type"));
        assertEquals(packageName, intent.getStringExtra("packageName"));
        assertEquals("payload", intent.getStringExtra("developerPayload"));
        // A null SKU is answered with code 5.
        assertEquals(5, service.getBuyIntent(3, packageName, null, "inapp", null).getInt("RESPONSE_CODE"));
    }

    @Test
    public void purchasesConsumeAndCancelNeedALoginAndOwnership() throws Exception {
        // Without a signed-in ticket, listing purchases and consuming both give 6.
        assertEquals(6, service.getPurchases(3, packageName, "inapp", null).getInt("RESPONSE_CODE"));
        assertEquals(6, service.consumePurchase(3, packageName, "token"));

        String ticket = signIn();
        // Payments are allowed before buying, otherwise the pay call would return an error code.
        store.allowPayments(true);
        buy(ticket, 1, "inapp");
        buy(ticket, 2, "subs");
        Bundle purchases = service.getPurchases(3, packageName, "inapp", null);
        assertEquals(0, purchases.getInt("RESPONSE_CODE"));
        // The subs purchase is not listed here, because only the requested type is returned.
        assertEquals(Arrays.asList("gas"), purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        assertEquals(1, purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").size());
        String gasToken = token(purchases);
        String premiumToken = token(service.getPurchases(3, packageName, "subs", null));

        // Cancelling an inapp purchase gives 8, while cancelling the subscription gives 0.
        assertEquals(8, service.cancelSubscribe(3, packageName, gasToken));
        assertEquals(0, service.cancelSubscribe(3, packageName, premiumToken));
        assertEquals(0, service.consumePurchase(3, packageName, gasToken));
        // A second consume of the same token gives 8, and the item then disappears from the list.
        assertEquals(8, service.consumePurchase(3, packageName, gasToken));
        assertTrue(service.getPurchases(3, packageName, "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

}
