/*
 * Sends fake SMS messages to the app and records which codes its receiver passes on in the
 * verify-code broadcast. A code is passed on only while the waiting timestamp in UserPrefs is
 * recent, and only for the expected sender and text.
 */
package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.StoreTest;
import net.melsafen.jhub.jstore.activity.InAppFacadeActivity;
import net.melsafen.jhub.util.UserPrefs;

import static org.junit.Assert.assertEquals;

public class SmsReceiverTest extends StoreTest {

    @Test
    public void onlyAStoreSmsInsideTheWaitWindowHandsOnItsCode() {
        final List<String> codes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("verifyCode"));
            }
        }, new IntentFilter(InAppFacadeActivity.getVerifyCodeAction()));

        // No waiting timestamp has been stored yet, so even a well-formed message is ignored.
        receiveSms("738222", "IranCell: your code is 4821, valid 5 min");
        assertEquals(0, codes.size());

        UserPrefs.putLong(UserPrefs.PREFS_WAITING_FOR_SMS_TIMESTAMP, System.currentTimeMillis());
        // In order: the wrong sender, text without the leading name and colon, and then the
        // accepted form. Only the last one adds 4821.
        receiveSms("98912000000", "IranCell: your code is 4821");
        receiveSms("738222", "your code is 4821");
        receiveSms("738222", "IranCell: your code is 4821, valid 5 min");
        assertEquals("[4821]", codes.toString());

        // The stamp is set one second beyond WAIT_FOR_SMS_TIMEOUT, so even the sender that the
        // purchase screen test uses is ignored.
        UserPrefs.putLong(UserPrefs.PREFS_WAITING_FOR_SMS_TIMESTAMP,
                System.currentTimeMillis() - UserPrefs.WAIT_FOR_SMS_TIMEOUT - 1000);
        receiveSms("500014441444", "IranCell: your code is 4821");
        assertEquals(1, codes.size());
    }

}
