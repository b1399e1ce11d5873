/*
 * Shows the app's settings screen, built from the account_preferences XML with the settings string
 * as title and no subtitle. Saves, clicks and changes need no extra handling here. Each preference
 * change first goes through onInterceptChangePreference, which, outside the full version, opens
 * the shop for that preference and reports the change as blocked.
 */
package com.jalnetra.wearvideos;

import android.app.Activity;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;

public class SettingsActivity extends SettingsActivityBase {

    public static void show(Activity parent) {
        Intent intent = new Intent(parent, SettingsActivity.class);
        parent.startActivity(intent);
    }
    
    @Override
    protected String getSettingsTitle() {
        return getString(R.string.settings);
    }

    @Override
    protected String getSettingsSubTitle() {
        return null;
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.account_preferences;
    }

    @Override
    protected String getPreferencesFileName() {
        return null;
    }

    @Override
    protected void onSavePreferences() {

    }

    @Override
    protected void onClickPreference(String key) {

    }
    
    @Override
    protected void onChangePreference(String key) {
        
    }

    @Override
    public boolean onInterceptChangePreference(String key) {
        boolean abort = false;
        // Returns true only when not the full version, after opening the shop with the key
        // prefixed, e.g. key "quality" opens "pref_quality".
        if (!isFullVersion()) {
            showShop("pref_" + key);
            abort = true;
        }
        return abort;
    }
}
