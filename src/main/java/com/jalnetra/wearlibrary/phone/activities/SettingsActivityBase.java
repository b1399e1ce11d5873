/*
 * Base preference screen for a subclass that supplies the title, XML resource and optional file
 * name, and handles the callbacks. onCreate binds the file, loads the XML and walks the preference
 * tree, giving each leaf a change listener and a click listener. The change listener lets the
 * subclass veto a change, and the click listener forwards the key. It also listens on the
 * preferences file itself, so each stored change reaches onChangePreference and then
 * onSavePreferences.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.jalnetra.wearlibrary.phone.marketing.InAppShop;

/**
 * A preference screen whose changes a subclass can refuse, and hear of once stored. Changes of
 * the synced preferences reach the watch through the phone's ApplicationSettings.
 */
public abstract class SettingsActivityBase extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected abstract String getSettingsTitle();

    /** Null for none. */
    protected abstract String getSettingsSubTitle();

    protected abstract int getPreferencesXml();

    /** Null for the default preferences. */
    protected abstract String getPreferencesFileName();

    protected abstract void onSavePreferences();

    protected abstract void onClickPreference(String key);

    protected abstract void onChangePreference(String key);

    /**
     * Asked before each change; true cancels it.
     */
    public abstract boolean onInterceptChangePreference(String key);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource; set afterwards, the
        // preferences would already be bound to the default file.
        if (getPreferencesFileName() != null) {
            getPreferenceManager().setSharedPreferencesName(getPreferencesFileName());
        }
        addPreferencesFromResource(getPreferencesXml());
        setTitle(getSettingsTitle());
        // The action bar can be null, for example under a theme without one, so the subtitle is
        // only set when both are present.
        if (getSettingsSubTitle() != null && getActionBar() != null) {
            getActionBar().setSubtitle(getSettingsSubTitle());
        }
        listen(getPreferenceScreen());
        // Registered after loading, so it fires for any later write to this file while the
        // activity lives, not only for changes made on this screen.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void listen(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Groups such as categories and nested screens are entered recursively; only leaf
            // preferences get listeners.
            if (preference instanceof PreferenceGroup) {
                listen((PreferenceGroup) preference);
            } else {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning false from onPreferenceChange keeps the old value, so true
                        // from the subclass cancels the change.
                        return !onInterceptChangePreference(preference.getKey());
                    }
                });
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        onClickPreference(preference.getKey());
                        // Returning false lets the preference's own click handling, such as
                        // opening its dialog, still run.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Called after the value is stored, so the subclass sees the new value before it saves.
        onChangePreference(key);
        onSavePreferences();
    }

    protected boolean isFullVersion() {
        return InAppShop.isFullVersion(this);
    }

    protected void showShop(String source) {
        InAppShop.showShop(this, source);
    }
}
