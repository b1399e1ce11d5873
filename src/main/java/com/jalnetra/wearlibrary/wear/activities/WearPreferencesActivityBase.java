/*
 * Preference screen for wear: subclasses supply the Preference objects through getPreferences and
 * optionally a preferences file name through getPreferencesFile. onCreate places a list layout in
 * the drawer whose adapter turns each preference into a label, on/off state or chosen entry
 * included. Clicking a checkbox toggles it, clicking a list preference opens
 * ListPreferenceActivity, and other preferences go to the onPreferenceClick hook. Each change is
 * stored in SharedPreferences, reported to ApplicationSettings through Connection, and followed by
 * refreshList, which reflectively builds a PreferenceManager and attaches every preference to it
 * before the list is redrawn.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class WearPreferencesActivityBase extends WearActivityBase {

    /**
     * Identifies results coming back from ListPreferenceActivity in onActivityResult.
     */
    private static final int LIST_REQUEST_CODE = 45787;
    private ListActivityLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first, because setContentView below puts the layout into the
        // drawer it creates.
        super.onCreate(savedInstanceState);

        layout = new ListActivityLayout(this) {
            @Override
            protected int getActivityBackgroundColor() {
                return getResources().getColor(R.color.prefs_background);
            }
        };

        setContentView(layout);

        layout.setListAdapter(new WearListViewAdpater<Preference>() {

            @Override
            public CharSequence getText(Preference pref) {
                CharSequence text;
                if(pref instanceof CheckBoxPreference) {
                    boolean isChecked = ((CheckBoxPreference) pref).isChecked();
                    text = makePreferencesLabel(
                            pref.getTitle().toString(),
                            getResources().getString(isChecked ? R.string.pref_on : R.string.pref_off)
                    );
                } else if(pref instanceof ListPreference) {
                    // The stored value is matched against the entry values to find the label to
                    // show, e.g. entries {"Small","Large"} with values {"s","l"} and stored "l"
                    // give "Large"; with no match the label stays null.
                    String value = ((ListPreference) pref).getValue();
                    CharSequence[] entries = ((ListPreference) pref).getEntries();
                    CharSequence[] entryValues = ((ListPreference) pref).getEntryValues();
                    String optionLabel = null;

                    // Assumes entryValues has at least as many items as entries; the loop does not
                    // stop at a match, so with duplicate values the last one wins.
                    for(int i = 0; i<entries.length; i++) {
                        if(entryValues[i].equals(value)) {
                            optionLabel = entries[i].toString();
                        }
                    }

                    text = makePreferencesLabel(
                            pref.getTitle().toString(),
                            optionLabel);
                } else {
                    // Preferences of other types show their title alone, or the title with the
                    // summary when one is set.
                    text = pref.getSummary() == null ? makePreferencesLabel(pref.getTitle().toString())
                            : makePreferencesLabel(pref.getTitle().toString(), pref.getSummary().toString());
                }
                return text;
            }

            @Override
            public int getBulletColor(Preference pref) {
                return getResources().getColor(R.color.prefs_foreground);
            }

            @Override
            public boolean isBulletFilled(Preference pref) {
                // Bullets are drawn unfilled, in the preference foreground colour, with the
                // preference's own icon.
                return false;
            }

            @Override
            public int getBulletIcon(Preference pref) {
                return getIconRes(pref);
            }

        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Preference>() {
            @Override
            public void onItemLongClick(Preference pref) {
            }

            @Override
            public void onItemClick(Preference pref) {
                if(pref instanceof CheckBoxPreference) {
                    boolean isChecked = ((CheckBoxPreference) pref).isChecked();
                    ((CheckBoxPreference) pref).setChecked(!isChecked);
                    // The new boolean is reported, which also rebuilds the list so the on/off
                    // label updates.
                    onPreferenceChanged(pref.getKey(), !isChecked);
                } else if(pref instanceof ListPreference) {
                    CharSequence[] entries = ((ListPreference) pref).getEntries();
                    // ListPreferenceActivity.show takes String arrays, so the CharSequence entries
                    // and values are converted; the current value comes from getPrefs and is null
                    // when unset.
                    String[] strEntries = new String[entries.length];
                    for(int i = 0; i<entries.length; i++) {
                        strEntries[i] = entries[i].toString();
                    }
                    CharSequence[] entryValues = ((ListPreference) pref).getEntryValues();
                    String[] strEntryValues = new String[entryValues.length];
                    for(int i = 0; i<entryValues.length; i++) {
                        strEntryValues[i] = entryValues[i].toString();
                    }
                    ListPreferenceActivity.show(
                            WearPreferencesActivityBase.this,
                            LIST_REQUEST_CODE,
                            pref.getKey(),
                            getPrefs().getString(pref.getKey(), null),
                            strEntryValues,
                            strEntries,
                            getIconRes(pref));
                } else {
                    // Preferences that are neither checkboxes nor lists are left to subclasses.
                    onPreferenceClick(pref);
                }
            }

            @Override
            public void onTopEmptyRegionLongClick() {

            }

            @Override
            public void onTopEmptyRegionClick() {

            }
        });

        refreshList();
    }

    /**
     * Reads the private icon resource id field of Preference by reflection; if the field is
     * missing or cannot be accessed, 0 is returned.
     */
    private int getIconRes(Preference preference) {
        int result;
        try {
            Field iconField = Preference.class.getDeclaredField("mIconResId");
            iconField.setAccessible(true);
            result = (Integer) iconField.get(preference);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            result = 0;
        }
        return result;
    }

    protected void onPreferenceClick(Preference preference) {
    }

    /**
     * Null selects the app's default shared preferences in getPrefs and refreshList.
     */
    protected String getPreferencesFile() {
        return null;
    }

    protected SharedPreferences getPrefs() {
        return getPreferencesFile() == null ? PreferenceManager.getDefaultSharedPreferences(this) : getSharedPreferences(getPreferencesFile(), MODE_PRIVATE);
    }

    /**
     * Subclasses override this; by default the list is empty.
     */
    protected List<Preference> getPreferences() {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the list picker is stored; it carries the preference key and the
        // chosen value as extras.
        if(requestCode == LIST_REQUEST_CODE && resultCode == RESULT_OK) {
            String name = data.getStringExtra("EXTRA_PREF_NAME");
            String value = data.getStringExtra("EXTRA_PREF_VALUE");
            setStringPreference(name, value);
        }
    }

    protected void setStringPreference(String name, String value) {
        // commit writes synchronously, so the value is stored before ApplicationSettings is
        // notified.
        getPrefs().edit().putString(name, value).commit();
        onPreferenceChanged(name, value);
    }

    private void onPreferenceChanged(String name, Object value) {
        // The file name passed is null for the default preferences, so the receiver can tell which
        // store changed.
        Connection.get(this, ApplicationSettings.class).onPreferenceChanged(getPreferencesFile(), name, value);
        refreshList();
    }

    private void refreshList() {
        PreferenceManager pm = null;
        try {
            Constructor<PreferenceManager> constr =
                    PreferenceManager.class.getConstructor(Activity.class, int.class);
            constr.setAccessible(true);
            // The manager is built through a constructor taking the activity and a request code,
            // reached by reflection.
            pm = constr.newInstance(this, 43242);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException ignored) {
        }

        if(getPreferencesFile() != null) {
            // With a custom file, the manager reads from that file instead of the default
            // preferences.
            pm.setSharedPreferencesName(getPreferencesFile());
        }

        List<Preference> prefs = getPreferences();
        for(Preference pref : prefs) {
            try {
                Method method = Preference.class.getDeclaredMethod("onAttachedToHierarchy", PreferenceManager.class);
                method.setAccessible(true);
                // Attaching each preference to the manager through the hidden
                // onAttachedToHierarchy lets calls such as isChecked and getValue read from the
                // chosen store; a preference that fails is skipped.
                method.invoke(pref, pm);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
            }
        }

        // Handing over the list makes the layout render every item again through the adapter
        // above.
        layout.setListItems(prefs);
    }
}
