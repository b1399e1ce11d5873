package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;

/**
 * <p>Base activity that loads its content from the launching intent (and any new intent)
 * and disables the transition animation when paused.</p>
 */
public class ViewIntentActivityBase extends WearActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewintentactivity_layout);
        // The launching intent is loaded once here; later intents arrive through onNewIntent
        // without recreating the activity.
        if(getIntent() != null){
            onLoadFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLoadFromIntent(intent);
    }

    /**
     * Hook for subclasses; it runs on create and on every new intent.
     */
    protected void onLoadFromIntent(Intent intent) {
        // to be overridden in subclass
    }

    @Override
    public void onPause() {
        super.onPause();

        // Zero for both animations turns off the transition when leaving.
        overridePendingTransition(0, 0);
    }
}
