/*
 * Runs a purchase as a chain of store calls, each an instance of the inner Call class, whose
 * success handler starts the next call. The chain is regsign and verification when no ticket is
 * saved, then item content, factor, payment and purchase list. The step field decides what the
 * single button does, and only showStep changes it. Error replies all go to showError, which keeps
 * the call for a retry on reconnect, drops the ticket and restarts sign-in, or finishes. Every
 * finish the screen makes itself goes through finishWithCode, which puts RESPONSE_CODE on the
 * result intent.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.billing.IInAppBillingServiceImp2;
import net.melsafen.jhub.inappsdk.BuildConfig;
import net.melsafen.jhub.inappsdk.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonSignIn;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.UserPrefs;

/**
 * The purchase screen that a buy intent opens: sign-in by mobile number and SMS code when no
 * ticket is saved, then the item and its price, the factor and its payment. It finishes with the
 * purchase data and signature, or with the response code of what went wrong.
 */
public class InAppFacadeActivity extends Activity implements WifiAwareActivity {

    /**
     * Sent as the payment kind when buy() makes a factor, matching payByMtn in pay().
     */
    private static final String PAYMENT_MTN = "MTN";

    /**
     * The steps in order; the button handler treats any step other than the first two as the buy
     * step.
     */
    private static final int STEP_MOBILE = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_ITEM = 2;

    /**
     * Read once from the buy intent's extras in onCreate; any of them is null if its extra is
     * missing.
     */
    private String sku;
    private String type;
    private String packageName;
    private String developerPayload;

    /**
     * Starts at 0, which is STEP_MOBILE, until showStep sets it.
     */
    private int step;
    /**
     * Kept from a successful regsign, so verify can send the number and username with the code.
     */
    private String mobileNumber;
    private String username;
    /**
     * Set by loadContent; buy reads its articleId, and the buy step appears only after this is
     * filled.
     */
    private SonContent content;

    /**
     * The call that failed for want of a connection, run again by onWifiConnected.
     */
    private Call<?> failedCall;

    private TextView messageView;
    private EditText inputView;
    private Button button;

    /**
     * Registered in onResume and unregistered in onPause, so each registration is paired with its
     * removal.
     */
    private final WifiAwareActivityDecorator wifiDecorator = new WifiAwareActivityDecorator(this);

    /**
     * Fills in and submits a broadcast code only while the code step shows; a code that arrives at
     * another step, or without the extra, is ignored.
     */
    private final BroadcastReceiver verifyCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String verifyCode = intent.getStringExtra("verifyCode");
            if (step == STEP_CODE && verifyCode != null) {
                inputView.setText(verifyCode);
                verify(verifyCode);
            }
        }
    };

    /**
     * The action that SmsReceiver broadcasts a sign-in code on, in the extra "verifyCode".
     */
    public static String getVerifyCodeAction() {
        // Sender and receiver must both use this method, so both build the same action from
        // BuildConfig.APPLICATION_ID.
        return BuildConfig.APPLICATION_ID + ".action.VERIFY_CODE";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_facade);
        messageView = findViewById(R.id.inapp_message);
        inputView = findViewById(R.id.inapp_input);
        button = findViewById(R.id.inapp_button);

        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        type = intent.getStringExtra("type");
        packageName = intent.getStringExtra("packageName");
        developerPayload = intent.getStringExtra("developerPayload");

        // Registered here and unregistered in onDestroy, so codes are caught for the screen's
        // whole life, even while it is paused.
        registerReceiver(verifyCodeReceiver, new IntentFilter(getVerifyCodeAction()));

        // One button serves every step and the step field picks the action; the input is trimmed
        // first, so " 09121234567 " is sent without spaces.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtil.hideKeyboard(inputView);
                String input = inputView.getText().toString().trim();
                if (step == STEP_MOBILE) {
                    signIn(input);
                } else if (step == STEP_CODE) {
                    verify(input);
                } else {
                    buy();
                }
            }
        });

        // A saved ticket skips both sign-in steps and goes straight to loading the item.
        if (AccountUtil.getAccountTicket() == null) {
            showMobileStep();
        } else {
            loadContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiDecorator.register(this);
    }

    @Override
    protected void onPause() {
        wifiDecorator.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(verifyCodeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen: it finishes with the user-canceled response code,
        // so the caller still gets a result.
        finishWithCode(IInAppBillingServiceImp2.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
    }

    @Override
    public void onWifiConnected() {
        // The field is cleared before the call runs, so showError can store the call again if it
        // fails again for want of a connection.
        if (failedCall != null) {
            Call<?> call = failedCall;
            failedCall = null;
            call.run();
        }
    }

    private void showMobileStep() {
        showStep(STEP_MOBILE, getString(R.string.enter_mobile), R.string.next);
    }

    /**
     * Shows a step's message and button; the input is cleared, and shown on the sign-in steps only.
     */
    private void showStep(int newStep, CharSequence message, int buttonText) {
        step = newStep;
        messageView.setText(message);
        // Clearing the input keeps a typed mobile number from reappearing as the code input.
        inputView.setText("");
        inputView.setVisibility(newStep == STEP_ITEM ? View.GONE : View.VISIBLE);
        button.setText(buttonText);
    }

    private void signIn(final String number) {
        // An invalid number only shows a message and stays on the mobile step; no store call is
        // made.
        if (!GeneralUtil.validateMobileNumber(number)) {
            messageView.setText(R.string.invalid_mobile);
            return;
        }
        new Call<SonAccount>() {
            @Override
            SonAccount request() {
                return JHubService.getInstance().regsign(number);
            }

            @Override
            void onSuccess(SonAccount account) {
                mobileNumber = number;
                username = account.getUsername();
                // Stored before the code step appears, so the timestamp exists by the time an SMS
                // can arrive.
                UserPrefs.putLong(UserPrefs.PREFS_WAITING_FOR_SMS_TIMESTAMP, System.currentTimeMillis());
                // SmsReceiver can read the code only with this permission granted.
                if (GeneralUtil.shouldCheckRuntimePermissions(InAppFacadeActivity.this) && checkSelfPermission(
                        Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    // The permission result is not awaited: the code step shows at once, and the
                    // code can still be typed by hand if the permission is refused.
                    requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 0);
                }
                showStep(STEP_CODE, getString(R.string.enter_code), R.string.verify);
            }
        }.run();
    }

    private void verify(final String verifyCode) {
        new Call<SonSignIn>() {
            @Override
            SonSignIn request() {
                return JHubService.getInstance().verifySignInOrSignup(mobileNumber, username, verifyCode);
            }

            @Override
            void onSuccess(SonSignIn signIn) {
                // The ticket is saved before loadContent, which reads it back through
                // AccountUtil.getAccountTicket().
                AccountUtil.saveAccountLogin(username, signIn.getTicket());
                loadContent();
            }
        }.run();
    }

    private void loadContent() {
        new Call<SonContent>() {
            @Override
            SonContent request() {
                // The ticket is read when the request runs on the worker thread, so a ticket that
                // verify has just saved is used.
                return JHubService.getInstance().getInAppContent(AccountUtil.getAccountTicket(), sku, type, packageName);
            }

            @Override
            void onSuccess(SonContent result) {
                content = result;
                // The title and formatted price fill the item_price string, and showStep hides the
                // input from here on.
                showStep(STEP_ITEM, getString(R.string.item_price, content.getTitle(),
                        GeneralUtil.getTomanFormat(content.getPrice())), R.string.buy);
            }
        }.run();
    }

    private void buy() {
        new Call<SonFactor>() {
            @Override
            SonFactor request() {
                // Uses content from the item step; its articleId, not the sku, names what is
                // bought.
                return JHubService.getInstance().makeFactor(AccountUtil.getAccountTicket(), content.getArticleId(),
                        type, PAYMENT_MTN, developerPayload);
            }

            @Override
            void onSuccess(SonFactor factor) {
                // Payment starts only once the factor exists, using the id the store returned.
                pay(factor.getFactorId());
            }
        }.run();
    }

    private void pay(final Long factorId) {
        new Call<SonSuccess>() {
            @Override
            SonSuccess request() {
                return JHubService.getInstance().payByMtn(AccountUtil.getAccountTicket(), factorId, type);
            }

            @Override
            void onSuccess(SonSuccess result) {
                // The payment reply carries no purchase data, so the purchase list is fetched to
                // find the data and signature to hand back.
                deliverPurchase();
            }
        }.run();
    }

    private void deliverPurchase() {
        new Call<SonPurchaseList>() {
            @Override
            SonPurchaseList request() {
                return JHubService.getInstance().getPurchases(AccountUtil.getAccountTicket(), type, packageName, null);
            }

            @Override
            void onSuccess(SonPurchaseList purchases) {
                List<String> skus = purchases.getSkus();
                // lastIndexOf takes the last match: skus [gas, premium, gas] with sku gas give
                // index 2, while a null list or an absent sku gives -1 and an error result.
                int index = skus == null ? -1 : skus.lastIndexOf(sku);
                if (index < 0) {
                    finishWithCode(IInAppBillingServiceImp2.BILLING_RESPONSE_RESULT_ERROR, null);
                    return;
                }
                Intent data = new Intent();
                // The purchase data and signature are read at the sku's index, which relies on the
                // three lists being aligned index by index.
                data.putExtra(IInAppBillingServiceImp2.RESPONSE_INAPP_PURCHASE_DATA, purchases.getPurchases().get(index));
                data.putExtra(IInAppBillingServiceImp2.RESPONSE_INAPP_SIGNATURE, purchases.getSignatures().get(index));
                finishWithCode(IInAppBillingServiceImp2.BILLING_RESPONSE_RESULT_OK, data);
            }
        }.run();
    }

    private void showError(Call<?> call, SonSuccess result) {
        // Called only for a non-null, non-zero code, so this unboxing never meets null.
        int errorCode = result.getErrorCode();
        // 98 is the no-connection code: the call is kept for onWifiConnected, the screen stays
        // open and the button is enabled again.
        if (errorCode == 98) {
            failedCall = call;
            messageView.setText(GeneralUtil.getErrorDetailStr(this, result));
        } else if (errorCode == 401 && AccountUtil.getAccountTicket() != null) {
            AccountUtil.removeAccount();
            showMobileStep();
        } else {
            // 500 maps to the general error code, and any other code is shifted down by 250; for
            // example, a store code of 257 finishes with response code 7.
            final int responseCode = errorCode == 500 ? IInAppBillingServiceImp2.BILLING_RESPONSE_RESULT_ERROR
                    : errorCode - 250;
            // The screen finishes only when the alert is dismissed, so the user sees the error
            // detail first.
            DialogPal.alert(this, getString(R.string.error), GeneralUtil.getErrorDetailStr(this, result),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishWithCode(responseCode, null);
                        }
                    });
        }
    }

    private void finishWithCode(int responseCode, Intent data) {
        // Callers without purchase data pass null, and a fresh intent still carries the response
        // code.
        if (data == null) {
            data = new Intent();
        }
        data.putExtra(IInAppBillingServiceImp2.RESPONSE_CODE, responseCode);
        // Only the OK code gives RESULT_OK; every other code, user canceled included, gives
        // RESULT_CANCELED with the code in the extras.
        setResult(responseCode == IInAppBillingServiceImp2.BILLING_RESPONSE_RESULT_OK ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    /**
     * One store call: request runs on its own thread, and its result comes back on the main
     * thread, to onSuccess or, with an error code, to showError.
     */
    private abstract class Call<T extends SonSuccess> implements Runnable {

        /**
         * Runs on the worker thread, so it may block on the network but must not touch views.
         */
        abstract T request();

        /**
         * Runs on the main thread, and only for a reply with a null or zero error code.
         */
        abstract void onSuccess(T result);

        @Override
        public void run() {
            // The button stays disabled for the whole call, so a second tap cannot start another
            // call meanwhile.
            button.setEnabled(false);
            messageView.setText(R.string.please_wait);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final T result = request();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                            // The button is re-enabled before this check; a reply that arrives
                            // after the screen began finishing is dropped, so no handler runs on a
                            // finishing activity.
                            if (isFinishing()) {
                                return;
                            }
                            // A null code counts as success, as does 0.
                            if (result.getErrorCode() != null && result.getErrorCode() != 0) {
                                showError(Call.this, result);
                            } else {
                                onSuccess(result);
                            }
                        }
                    });
                }
            }).start();
        }
    }

}
