/*
 * Runs a phone action from an IntentService by moving to the main thread, showing a long
 * processing toast, and handing the listener a callback wrapper. On any outcome the wrapper
 * cancels the processing toast and, for timeout or failure, shows a short toast. It then forwards
 * the outcome to the listener.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;

/**
 * Starts a phone action in the main looper handler, showing a processing
 * toast message, and forwarding the callbacks to the listener
 */
public class IntentServicePhoneAction {
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback callback);
    }
    public static void execute(final IntentService service,
                               final int text,
                               final int processingText,
                               final OnPhoneActionListener listener) {
        final Context context = service.getApplicationContext();
        // IntentService work runs on a worker thread. Posting to the main Looper gives the toasts
        // and onExecute a looper thread, and execute returns before any of that runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, processingText, Toast.LENGTH_LONG);
                toast.show();
                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        toast.cancel();
                        listener.onSuccess();
                    }

                    @Override
                    public void onTimeout() {
                        toast.cancel();
                        Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
                        listener.onTimeout();
                    }

                    @Override
                    public void onFail(String msg) {
                        toast.cancel();
                        // A null message falls back to the failed string formatted with the text
                        // resource, so text names the action in that fallback.
                        Toast.makeText(context, msg != null ? msg : context.getResources().getString(R.string.failed, context.getResources().getString(text)), Toast.LENGTH_SHORT).show();
                        listener.onFail(msg);
                    }
                });
            }
        });
    }
}
