/*
 * Registers a loader with PhoneData that returns the text currently on the device clipboard, keyed
 * by the empty PhoneClipboardTextSelector class. Calling init creates the object that the static
 * getInstance returns, and getInstance returns null until then. Unlike the audio loader, this
 * registration passes null instead of an ExecutionQueue.
 */
package com.jalnetra.wearlibrary.apis;

import android.content.ClipboardManager;
import android.content.Context;

import com.jalnetra.wearlibrary.phone.features.PhoneData;

import java.io.Serializable;

public class ClipboardApi {
    private static ClipboardApi instance;

    public static ClipboardApi getInstance() {
        return instance;
    }

    public static class PhoneClipboardTextSelector implements Serializable {
    }

    private Context context;

    public static void init(Context context) {
        new ClipboardApi(context);
    }

    public ClipboardApi(final Context context) {
        instance = this;
        this.context = context;

        PhoneData.register(context, PhoneClipboardTextSelector.class, 0, 0, null, new PhoneData.PhoneDataLoader<PhoneClipboardTextSelector, String>() {
            @Override
            public String loadData(PhoneClipboardTextSelector selector, boolean initialLoad) throws Exception {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence charSequence = clipboard.getText();
                // When the clipboard holds no text, getText gives null, and this returns an empty
                // string, so the loader never returns null.
                return charSequence != null ? charSequence.toString() : "";
            }
        });
    }
}
