/*
 * Keeps preference files in step with the watch. On a "/settings_get", it registers a change
 * listener for the named file and sends the whole file as a map. On a "/settings_changed", it
 * stores one key together with a raised sync counter. For a change made on the phone, the listener
 * raises the counter and resends the file. An empty file name stands for the default preferences
 * file, and the listeners map makes sure each file is registered once.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The phone side of the preference sync: answers the watch's "/settings_get" with the whole
 * preferences file, stores the watch's changes, and pushes the phone's own changes of every file
 * the watch asked for. Each phone-side change bumps the file's "__sync_version".
 */
public class ApplicationSettings implements Connection.Protocol {

    private static final String UPDATE_PREFERENCES = "/settings_update";
    private static final String CHANGE_PREFERENCE = "/settings_changed";
    private static final String GET_PREFERENCES = "/settings_get";

    /**
     * A counter kept inside each synced file and raised once for every stored change; it counts
     * from 0 when absent.
     */
    private static final String SYNC_VERSION = "__sync_version";

    private Context context;
    private Connection connection;
    /** Kept here because SharedPreferences holds its listeners weakly. */
    private final Map<String, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();
    /**
     * Set only around the commit of a watch change; the listener does nothing while it is true.
     */
    private boolean applyingWatchChange;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        this.connection = conn;
        // Registering the default file up front means phone-side changes to it are pushed even
        // before the watch asks for it.
        registerPreferences("");
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
            case GET_PREFERENCES: {
                String preferencesFileName = ds.readUTF();
                // Registering twice for the same file does nothing, because registerPreferences
                // checks the listeners map first.
                registerPreferences(preferencesFileName);
                sendPreferences(preferencesFileName);
                break;
            }
            case CHANGE_PREFERENCE: {
                String preferencesFileName = ds.readUTF();
                String key = ds.readUTF();
                Object value = ds.readObject();
                SharedPreferences prefs = getPrefs(preferencesFileName);
                SharedPreferences.Editor editor = prefs.edit();
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(key, (Set<String>) value);
                } else if (value == null) {
                    editor.remove(key);
                }
                // The counter goes into the same commit as the value, so both land in one write.
                editor.putLong(SYNC_VERSION, prefs.getLong(SYNC_VERSION, 0) + 1);
                // The flag is raised around the commit so that the listener, on seeing it, neither
                // raises the counter again nor echoes the file back to the watch.
                applyingWatchChange = true;
                editor.commit();
                applyingWatchChange = false;
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    private void registerPreferences(final String preferencesFileName) {
        if (!listeners.containsKey(preferencesFileName)) {
            SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // The listener's own counter write below fires it again with the SYNC_VERSION
                    // key, which this check skips; without it the counter would keep rising.
                    if (!applyingWatchChange && !SYNC_VERSION.equals(key)) {
                        prefs.edit().putLong(SYNC_VERSION, prefs.getLong(SYNC_VERSION, 0) + 1).commit();
                        sendPreferences(preferencesFileName);
                    }
                }
            };
            listeners.put(preferencesFileName, listener);
            getPrefs(preferencesFileName).registerOnSharedPreferenceChangeListener(listener);
        }
    }

    private void sendPreferences(final String preferencesFileName) {
        SharedPreferences prefs = getPrefs(preferencesFileName);
        // A copy is taken now, so the message carries the values as they were when the send was
        // requested.
        final HashMap<String, Object> values = new HashMap<>(prefs.getAll());
        // Makes sure the counter is always in the map: 0 for a file that has never changed.
        values.put(SYNC_VERSION, Long.valueOf(prefs.getLong(SYNC_VERSION, 0)));
        connection.send(UPDATE_PREFERENCES, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(preferencesFileName);
                ds.writeObject(values);
            }
        });
    }

    private SharedPreferences getPrefs(String preferencesFileName) {
        // An empty name picks the default preferences file; any other name picks a private file of
        // that name.
        return preferencesFileName.length() == 0 ?
                PreferenceManager.getDefaultSharedPreferences(context) :
                context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }
}
