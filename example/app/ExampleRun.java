/*
 * Starts the store stub with the public half of ExampleApp.KEYS, points URLFactory.URL_BASE at it
 * and adds two products for the app's package. It then registers the billing service's binder with
 * the Robolectric application, so bindService can hand that binder to the connection. After the
 * main looper delivers the binder, it makes an app's calls in order and prints each reply: support
 * check, sku details per type, purchases, then the buy intent. Last, it builds the activity that
 * intent resolves to, then stops the store.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import net.melsafen.jhub.billing.InAppBillingService2;
import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.jstore.service.URLFactory;
import store.StoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric, its Android host: the store stand-in serves two
 * products, the app binds the billing service, asks it what an app asks, and opens the purchase
 * screen from its buy intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * Set only in onServiceConnected, so it stays null until the main looper is idled after
     * bindService.
     */
    private IInAppBillingService service;

    @Test
    public void run() throws Exception {
        StoreStub store = new StoreStub(ExampleApp.KEYS.getPublic());
        // Must be set before any store call, because every call builds its URL from URL_BASE.
        URLFactory.URL_BASE = store.start();
        Application app = RuntimeEnvironment.getApplication();
        String packageName = app.getPackageName();
        store.addProduct(packageName, "gas", "inapp", "A tank of gas", 25000);
        store.addProduct(packageName, "premium", "subs", "Premium for a month", 120000);

        // The host's part: Android would create the service and hand its binder to the app.
        Intent bindIntent = new Intent().setClassName(packageName, InAppBillingService2.class.getName());
        IBinder binder = Robolectric.setupService(InAppBillingService2.class).onBind(bindIntent);
        // Registers this binder for the component, so the bindService call below delivers it to
        // the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), binder);

        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService delivers onServiceConnected through the main looper; without idling it,
        // service would still be null at the first call.
        shadowOf(Looper.getMainLooper()).idle();

        // Each billing call passes 3 as the API version.
        System.out.println("isBillingSupported: " + service.isBillingSupported(3, packageName, "inapp"));
        Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("gas", "premium")));
        // The same two-sku bundle is sent once for "inapp" and once for "subs".
        System.out.println("getSkuDetails inapp: " + service.getSkuDetails(3, packageName, "inapp", skus));
        System.out.println("getSkuDetails subs: " + service.getSkuDetails(3, packageName, "subs", skus));
        // Passes null as the continuation token.
        System.out.println("getPurchases: " + service.getPurchases(3, packageName, "inapp", null));

        Bundle buy = service.getBuyIntent(3, packageName, "gas", "inapp", "example payload");
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // The PendingIntent is not fired here; its saved Intent is read back from the shadow and
        // resolved to an activity class through the package manager.
        Intent intent = shadowOf(buyIntent).getSavedIntent();
        // setup() takes the activity through create, start and resume, so onCreate has filled the
        // message view before it is read.
        Activity screen = Robolectric.buildActivity(
                Class.forName(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name)
                        .asSubclass(Activity.class), intent).setup().get();
        System.out.println("purchase screen: " + ((TextView) screen.findViewById(R.id.inapp_message)).getText());
        store.stop();
    }

}
