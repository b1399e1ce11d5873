package com.jalnetra.wearlibrary.wear.views;

import android.os.Bundle;

/**
 * A view that changes its look in ambient mode. The activity passes the three ambient callbacks
 * down to its views through this interface.
 */
public interface AmbientView {
    void onEnterAmbient(Bundle ambientDetails);

    void onExitAmbient();

    void onUpdateAmbient();
}
