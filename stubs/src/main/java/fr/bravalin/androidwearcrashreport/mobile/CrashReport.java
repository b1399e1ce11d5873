/*
 * Stand-in for the androidwearcrashreport library (not served by any registry), phone half: it
 * receives the watch's crashes over the Wearable data layer and hands each to its listener;
 * reportToPlayStore stands in for the Play Console's crash reports and only records the report.
 */
package fr.bravalin.androidwearcrashreport.mobile;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import fr.bravalin.androidwearcrashreport.wear.CrashReporter;

public class CrashReport {
    public interface IOnCrashListener {
        void onCrashReceived(CrashInfo crashInfo);
    }

    private static CrashReport instance;

    private volatile IOnCrashListener listener;
    private CrashInfo lastCrash;
    private final List<CrashInfo> playStoreReports = new ArrayList<>();

    private CrashReport(Application app) {
        // Listens from the moment it exists, as the library's listener service does, so no crash
        // sent right after is missed.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.blockingConnect();
        Wearable.MessageApi.addListener(client, this::onMessageReceived);
    }

    public static synchronized CrashReport getInstance(Application app) {
        if (instance == null) {
            instance = new CrashReport(app);
        }
        return instance;
    }

    public void setOnCrashListener(IOnCrashListener listener) {
        this.listener = listener;
    }

    private void onMessageReceived(MessageEvent event) {
        if (!CrashReporter.PATH.equals(event.getPath())) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(event.getData()));
            CrashInfo crash = new CrashInfo((Throwable) in.readObject());
            synchronized (this) {
                lastCrash = crash;
            }
            IOnCrashListener l = listener;
            if (l != null) {
                l.onCrashReceived(crash);
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.e("CrashReport", "Unreadable crash", e);
        }
    }

    /** Reports the last crash received. */
    public synchronized void reportToPlayStore(Application app) {
        if (lastCrash != null) {
            playStoreReports.add(lastCrash);
        }
    }

    /** What reportToPlayStore has reported so far. */
    public synchronized List<CrashInfo> getPlayStoreReports() {
        return new ArrayList<>(playStoreReports);
    }
}
