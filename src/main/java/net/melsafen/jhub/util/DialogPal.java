/*
 * Shows a themed alert dialog with a single button. The work is posted to the main looper of the
 * given context, so callers on any thread can use it. The four-argument alert forwards with null
 * button text, which keeps the layout's label, and null cancelable, which means not cancelable.
 * The helper stores the latest context in a static field and returns a new Handler; the posted
 * Runnable creates, shows and fills the dialog.
 */
package net.melsafen.jhub.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.inappsdk.R;

public class DialogPal {

    /**
     * Non-final, so code in this package or in a subclass can replace the style used for every
     * later dialog.
     */
    protected static int themeId = R.style.dialogpal_theme;

    private static int layoutAlertId = R.layout.dialogpal_alert;

    private static Context uiContext;


    public static void alert(Context context, String title, String message,
                             DialogInterface.OnDismissListener dismissListener) {
        alert(context, title, message, null, null, dismissListener);
    }

    /**
     * The dialog is built on the context's main looper, so this may be called from any thread. A
     * null cancelable means not cancelable.
     */
    public static void alert(final Context context, final String title, final String message,
                             final String btnStr, final Boolean cancelable, final DialogInterface.OnDismissListener dismissListener) {
        Handler handler = createOrGetHandlerFromContext(context);
        handler.post(new Runnable() {
            public void run() {
                // Wrapping the context applies themeId without changing the caller's context.
                final Dialog dlg = new Dialog(new ContextThemeWrapper(context,
                        themeId));
                // Window features must be requested before any content is added, so this comes
                // before setContentView.
                dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dlg.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // If show throws, for example because the context can no longer host a window, the
                // error is printed and the dialog is dropped without calling dismissListener.
                try {
                    dlg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The content is set after show; the findViewById lookups below search this
                // layout.
                dlg.setContentView(layoutAlertId);
                if (cancelable != null) {
                    dlg.setCancelable(cancelable);
                } else {
                    dlg.setCancelable(false);
                }

                TextView titleView = dlg.findViewById(R.id.dialogpal_title);
                titleView.setText(title);
                TextView messageView = dlg.findViewById(R.id.dialogpal_message);
                messageView.setText(message);
                // The layout must supply views with these ids, because findViewById returns null
                // for a missing id and the following setText or listener call would then throw.
                Button btn = dlg.findViewById(android.R.id.button1);
                if (btnStr != null)
                    btn.setText(btnStr);

                // dismissListener is called only from this click, just before dismiss; it is not
                // registered on the dialog, so cancelling with back while cancelable does not call
                // it.
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dlg);
                        }
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                    }
                });
            }
        });


    }

    /**
     * Creates a new Handler on every call; posted work runs in order on the main looper.
     */
    private static Handler createOrGetHandlerFromContext(Context context) {
        uiContext = context;
        return new Handler(context.getMainLooper());
    }

}
