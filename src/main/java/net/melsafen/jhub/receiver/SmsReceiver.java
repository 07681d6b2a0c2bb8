/*
 * Reacts to incoming SMS by pulling out a numeric verification code and rebroadcasting it within
 * the app. A message is processed only while the wait window stored in UserPrefs is open, only
 * when the sender address contains one of the two registration numbers, only when the marketId
 * resource is "2", and only when the text contains "IranCell". The code it finds is sent as a
 * package-restricted broadcast for InAppFacadeActivity's verify-code action, under the
 * "verifyCode" extra.
 */
package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melsafen.jhub.CharkhoneSdkApp;
import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.jstore.activity.InAppFacadeActivity;
import net.melsafen.jhub.util.UserPrefs;

public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";

    private static final String CHARKHONEH_REG_SMS_NUMBER = "500014441444";
    private static final String IRANCELL_REG_SMS_NUMBER = "738222";

    @Override
    public void onReceive(Context context, Intent intentReceived) {
        try {
            Log.d(CharkhoneSdkApp.TAG, "SmsReceiver#Received sms");

            // only handle the sms while the wait-for-sms window is still open
            if (Math.abs(System.currentTimeMillis()
                    - UserPrefs.getLong(UserPrefs.PREFS_WAITING_FOR_SMS_TIMESTAMP, 0)) < UserPrefs.WAIT_FOR_SMS_TIMEOUT) {

                SmsMessage[] msgs = null;
                Bundle extras = intentReceived.getExtras();
                if (extras != null) {
                    // A long SMS arrives as several PDUs; each one is decoded, and the loop below
                    // joins their bodies in order into a single text.
                    Object[] pdus = (Object[]) extras.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                }

                String fullMessage = "";
                for (SmsMessage msg : msgs) {
                    fullMessage = fullMessage + msg.getMessageBody();
                }

                // The sender is read from the first part only, since all parts of one message come
                // from the same originating address.
                String number = msgs[0].getOriginatingAddress();

                // Matching uses contains, so prefixed forms still count; for example "+98738222"
                // contains "738222".
                if ((isCharkhonehRegistrationSms(number) || isIrancellPaymentRegSms(number))) {
                    String applicationId = getContext().getResources().getString(R.string.marketId);
                    if (applicationId.equals("2") && fullMessage.contains("IranCell")) {
                        sendMtnCode(fullMessage);
                    }
                }
            } else {
                Log.d(CharkhoneSdkApp.TAG, "SmsReceiver#Skipped sms handling for timeout passed.");
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void sendMtnCode(String message) {
        if (message != null && getContext() != null) {
            // The first run of four or more digits becomes the code. For example, "IranCell code
            // 52817 valid 2 min" yields "52817", and the lone "2" is too short to match.
            Pattern pattern = Pattern.compile("\\d{4,}");
            Matcher m = pattern.matcher(message);
            if (m.find()) {
                String mtnCode = m.group();

                Intent i = new Intent(InAppFacadeActivity.getVerifyCodeAction());
                // Limiting the broadcast to this app's package stops other apps from receiving the
                // code.
                i.setPackage(getContext().getPackageName());
                i.putExtra("verifyCode", mtnCode);
                getContext().sendBroadcast(i);
            }
        }
    }

    private Context getContext() {
        return CharkhoneSdkApp.getMe();
    }

    private boolean isCharkhonehRegistrationSms(String number) {
        return number.contains(CHARKHONEH_REG_SMS_NUMBER);
    }

    private boolean isIrancellPaymentRegSms(String number) {
        return number.contains(IRANCELL_REG_SMS_NUMBER);
    }
}
