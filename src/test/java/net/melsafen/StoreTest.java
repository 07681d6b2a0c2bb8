/*
 * Before each test, starts a new store stub keyed to ExampleApp's public key, points
 * URLFactory.URL_BASE at it and adds two products; after each test, stops it. Subclasses get
 * helpers that sign in directly through JHubService, broadcast a raw SMS, and idle the main looper
 * until results from other threads arrive.
 */
package net.melsafen;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import app.ExampleApp;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSignIn;
import net.melsafen.jhub.jstore.service.URLFactory;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.AccountUtil;
import store.StoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test in the example app, with the store stand-in serving a consumable and a
 * subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class StoreTest {

    /**
     * The number signIn uses, and the key for reading the store's code back with getCode.
     */
    protected static final String NUMBER = "09121234567";

    protected StoreStub store;
    protected Application app;
    protected String packageName;

    @Before
    public void startStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        packageName = app.getPackageName();
        store = new StoreStub(ExampleApp.KEYS.getPublic());
        // Set before each test runs, since every store call builds its URL from it.
        URLFactory.URL_BASE = store.start();
        store.addProduct(packageName, "gas", "inapp", "A tank of gas", 25000);
        store.addProduct(packageName, "premium", "subs", "Premium", 120000);
    }

    @After
    public void stopStore() {
        store.stop();
    }

    /**
     * Signs in as the purchase screen does and saves the ticket.
     */
    protected String signIn() {
        // Skips the SMS: the code is read straight from the store stub.
        SonAccount account = JHubService.getInstance().regsign(NUMBER);
        SonSignIn signIn = JHubService.getInstance().verifySignInOrSignup(NUMBER, account.getUsername(),
                store.getCode(NUMBER));
        AccountUtil.saveAccountLogin(account.getUsername(), signIn.getTicket());
        return signIn.getTicket();
    }

    /**
     * Delivers an SMS as the phone does: a GSM SMS-DELIVER PDU with a UCS-2 body.
     */
    protected void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A service-centre address length of 0, so no address follows.
        pdu.write(0);
        pdu.write(0x04);
        // The sender length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, low nibble first, and an odd count pads the last high
        // nibble with 0xF; for example, "12345" gives 0x21, 0x43, 0xF5.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0);
        // Data coding 0x08 marks the body as UCS-2.
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0, 0, 0}, 0, 7);
        // UTF-16BE gives the UCS-2 bytes, and the length written before them counts octets; a
        // 6-character body gives 12.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        app.sendBroadcast(sms);
        // sendBroadcast only queues delivery; idling runs the receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds, for results that come from other threads.
     */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Idles once before the first check, so results already posted count at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeps between checks so worker threads can post, then idles to run what they
            // posted; after 15 seconds it throws.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

}
