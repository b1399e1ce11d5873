/*
 * Stand-in for the androidwearcrashreport library (not served by any registry), watch half:
 * start() sends each uncaught exception to the phone over the Wearable data layer.
 */
package fr.bravalin.androidwearcrashreport.wear;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class CrashReporter {
    /** The path the phone half listens to. */
    public static final String PATH = "/androidwearcrashreport/crash";

    private static CrashReporter instance;

    private final Application app;

    private CrashReporter(Application app) {
        this.app = app;
    }

    public static synchronized CrashReporter getInstance(Application app) {
        if (instance == null) {
            instance = new CrashReporter(app);
        }
        return instance;
    }

    public void start() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            report(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    private void report(Throwable throwable) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(throwable);
            out.close();
            GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
            client.blockingConnect();
            for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
                Wearable.MessageApi.sendMessage(client, node.getId(), PATH, bytes.toByteArray()).await();
            }
            client.disconnect();
        } catch (IOException e) {
            Log.e("CrashReporter", "Could not send the crash", e);
        }
    }
}
