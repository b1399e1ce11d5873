/*
 * Stand-in for the Wearable support library 2.x (com.google.android.support:wearable, not served
 * by any registry): android.support.wearable.activity.WearableActivity, only the members
 * WearVideos calls.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * An Activity the watch keeps on screen in ambient mode once setAmbientEnabled() was called. The
 * device drives the three callbacks: it enters ambient mode when the screen dims, updates it about
 * once a minute and leaves it on a touch or wrist turn.
 */
public class WearableActivity extends Activity {
    /**
     * Asks the device for the ambient callbacks. Here the device is whoever calls them (a test
     * plays its part).
     */
    public final void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
