package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API that allows synchronizing DefaultSharedPreferences and other named preferences between watch and device
 */
public class ApplicationSettings implements Connection.Protocol {

    private static final String UPDATE_PREFERENCES = "/settings_update";
    private static final String CHANGE_PREFERENCE = "/settings_changed";
    private static final String GET_PREFERENCES = "/settings_get";
    private static final String PLAY_DEMO_SOUND = "/settings_demo_sound";
    private static final String PLAY_DEMO_VIBRATION = "/settings_demo_vibration";

    private static final String SYNC_VERSION = "__sync_version";

    private Context context;
    private List<String> registeredPreferences = new ArrayList<>();

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;

        // Register default preferences
        registerPreferences("");
    }

    @Override
    public void onConnected() {
        // watch -> phone: request each registered preferences file, sending the local sync version
        for (String preferencesFileName : registeredPreferences) {
            reload(preferencesFileName);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String appId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {

            // phone -> watch: apply the preferences sent by the phone
            case UPDATE_PREFERENCES:
                String preferencesFileName = ds.readUTF();
                Map<String, ?> map = (Map<String, ?>) ds.readObject();
                SharedPreferences.Editor editor = getPrefs(preferencesFileName).edit();
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    if (entry.getValue() instanceof Boolean) {
                        editor.putBoolean(entry.getKey(), ((Boolean) entry.getValue()));
                    } else if (entry.getValue() instanceof String) {
                        editor.putString(entry.getKey(), ((String) entry.getValue()));
                    } else if (entry.getValue() instanceof Long) {
                        editor.putLong(entry.getKey(), ((Long) entry.getValue()));
                    } else if (entry.getValue() instanceof Integer) {
                        editor.putInt(entry.getKey(), ((Integer) entry.getValue()));
                    } else if (entry.getValue() instanceof Float) {
                        editor.putFloat(entry.getKey(), ((Float) entry.getValue()));
                    } else if (entry.getValue() instanceof Set) {
                        editor.putStringSet(entry.getKey(), ((Set<String>) entry.getValue()));
                    }
                }
                editor.commit();
                break;

            case PLAY_DEMO_VIBRATION:
                String pattern = ds.readUTF();
                VibrationAndSound.playPattern(context, pattern);
                break;

            case PLAY_DEMO_SOUND:
                String soundResource = ds.readUTF();
                String volume = ds.readUTF();
                VibrationAndSound.playSound(context, soundResource, volume);
                break;
        }
    }

    @Override
    public void onChannelOpened(String appId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    /**
     * Registers preferences with the library
     * <p>
     * The library will keep preferences synchronized between device and watch
     * when preferences on wear get modified manually, onPreferenceChanged() must be called
     * as well, to notify the mobile app's counterpart about it
     * <p>
     * Default preferences (returned by PreferenceManager.getDefaultSharedPreferences())
     * are registered automatically under an empty file name
     *
     * @param preferencesFileName The name of the file with preferences to track
     */
    public void registerPreferences(String preferencesFileName) {
        if (!registeredPreferences.contains(preferencesFileName)) {
            registeredPreferences.add(preferencesFileName);
            reload(preferencesFileName);
        }
    }

    private void reload(final String preferencesFileName) {
        Connection.send(context, GET_PREFERENCES, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(preferencesFileName);
                ds.writeLong(getSyncVersion(preferencesFileName));
            }
        });
    }

    private long getSyncVersion(String preferencesFileName) {
        return getPrefs(preferencesFileName).getLong(SYNC_VERSION, 0);
    }

    private SharedPreferences getPrefs(String preferencesFileName) {
        return preferencesFileName == null || preferencesFileName.length() == 0 ?
                PreferenceManager.getDefaultSharedPreferences(context) :
                context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }

    /**
     * Notifies the mobile app that a preference with specific name has changed
     *
     * @param preferencesFileName The preferences 'file' name, pass null for default preferences
     * @param preferenceName      The preference name
     * @param preferenceValue     The preference value
     */
    public void onPreferenceChanged(final String preferencesFileName, final String preferenceName, final Object preferenceValue) {
        Connection.send(context, CHANGE_PREFERENCE, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(preferencesFileName == null ? "" : preferencesFileName);
                ds.writeUTF(preferenceName);
                ds.writeObject(preferenceValue);
            }
        });
    }
}
