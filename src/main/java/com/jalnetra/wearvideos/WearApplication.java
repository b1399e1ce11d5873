package com.jalnetra.wearvideos;

import android.app.Application;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.WearCrashReporting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sets up context needed by wear library and one time initialization.
 */
public class WearApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is initialised before every other service, as on the phone.
        WearCrashReporting.init(this);
        Connection.addApi(this);
        // The rate prompt shown after a video, as the phone's What's new notification.
        RateNotification.init(this, 23454, R.drawable.ic_launcher_wear, R.string.app_name);

        // register native libraries
        NativeMediaPlayerLibraries.register(this);

        MediaProviderApi.init(this);

        // set up the http bridge port and route http traffic through it.
        int port = 4332;
        Connection.get(this, HttpBridge.class).setPort(port);
        // Uses the same port the bridge listens on, so proxied traffic reaches it.
        setProxyEnvironmentVariable(port);

        AssetLoader.startLoadingInBackground(this);
    }

    /**
     * Sets the http_proxy environment variable through reflection so that
     * http requests go through the local proxy port.
     */
    private void setProxyEnvironmentVariable(int port) {
        try {
        /* Get the Libcore class */
        Class clsLibcore = Class.forName("libcore.io.Libcore");

        /* Get the Os declared field */
        Field osField = clsLibcore.getField("os");

        /* Retrieve the Os object of the Libcore class */
        Object osObj = osField.get(null);

        /* Get the Os class */
        Class clsOs = Class.forName("libcore.io.Os");

        /* Invoke the setenv method from the Os class
         * with the needed parameters */
            Method m = clsOs.getMethod("setenv", String.class, String.class, boolean.class);
            m.invoke(osObj, "http_proxy", "http://127.0.0.1:" + port, true);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method, is only printed; startup
            // continues without the proxy variable.
            e.printStackTrace();
        }
    }
}
