package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to pick a simple value such as a radio button selection.
 */
public class ValuePickerActivity extends WearActivityBase {

    /**
     * Public because the caller reads the chosen value from the result under this key.
     */
    public static final String EXTRA_VALUE = "EXTRA_VALUE";

    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";
    private static final String EXTRA_VALUES = "EXTRA_VALUES";
    private static final String EXTRA_TEXTS = "EXTRA_TEXTS";

    /**
     * Pairs the stored value with its display text.
     */
    private static class ListItem {

        String value;
        String text;

        public ListItem(String value, String text) {
            this.value = value;
            this.text = text;
        }
    }

    /**
     * Show value picker
     * @param parent host activity
     * @param requestCode request reply code
     * @param value currently selected value
     * @param values list of values to choose from
     * @param bullet icon for each value to choose from
     */
    public static void show(Activity parent, int requestCode, String value, List<String> values, int bullet) {
        // Overloads without texts show the values themselves. Color defaults to 0.
        show(parent, requestCode, value, values, values, bullet, 0);
    }
    public static void show(Activity parent, int requestCode, String value, List<String> values, int bullet, int color) {
        show(parent, requestCode, value, values, values, bullet, color);
    }

    /**
     * Show value picker
     * @param parent host activity
     * @param requestCode request reply code
     * @param value currently selected value
     * @param values list of values to choose from
     * @param bullet icon for each value to choose from
     * @param texts human-readable texts for the values to choose from
     */
    public static void show(Activity parent, int requestCode, String value, List<String> values, List<String> texts, int bullet) {
        show(parent, requestCode, value, values, texts, bullet, 0);
    }

    /**
     * texts must have at least as many entries as values, or onCreate throws.
     */
    public static void show(Activity parent, int requestCode, String value, List<String> values, List<String> texts, int bullet, int color) {
        Intent picker = new Intent(parent, ValuePickerActivity.class);
        picker.putExtra(EXTRA_VALUE, value);
        picker.putExtra(EXTRA_ICON, bullet);
        picker.putExtra(EXTRA_COLOR, color);
        picker.putExtra(EXTRA_VALUES, values.toArray(new String[values.size()]));
        picker.putExtra(EXTRA_TEXTS, texts.toArray(new String[texts.size()]));
        parent.startActivityForResult(picker, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        final String value = i.getStringExtra(EXTRA_VALUE);
        // icon is -1 when no icon was passed.
        final int icon = i.getIntExtra(EXTRA_ICON, -1);
        final int color = i.getIntExtra(EXTRA_COLOR, 0);
        String[] values = i.getStringArrayExtra(EXTRA_VALUES);
        String[] texts = i.getStringArrayExtra(EXTRA_TEXTS);

        ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);

        layout.setListAdapter(new WearListViewAdpater<ListItem>() {
            @Override
            public CharSequence getText(ListItem listItem) {
                return listItem.text;
            }

            @Override
            public int getBulletIcon(ListItem listItem) {
                return icon;
            }

            @Override
            public int getBulletColor(ListItem listItem) {
                return color;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
            @Override
            public void onItemClick(ListItem listItem) {
                // A result is set only on a tap; leaving any other way gives the caller no value.
                Intent i = new Intent();
                i.putExtra(EXTRA_VALUE, listItem.value);
                setResult(RESULT_OK, i);
                finish();
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onItemLongClick(ListItem s) {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });

        List<ListItem> items = new ArrayList<ListItem>();
        // pos stays -1 when value is null or not listed, and is passed to setItem unchanged. With
        // duplicates, the last match wins.
        int pos = -1;
        for (int j = 0; j < values.length; j++) {
            if(values[j].equals(value)){
                pos = j;
            }
            items.add(new ListItem(values[j], texts[j]));
        }
        layout.setListItems(items);
        layout.setItem(pos);
    }
}
