/*
 * Turns touches into a comma-separated millisecond pattern, with the vibrator running only while a
 * finger is down. Each press first records the gap since the last change, which is 0 for the first
 * press. Each release records how long the finger was down and schedules the done runnable for two
 * seconds later. That runnable returns the string under EXTRA_PATTERN and finishes the activity,
 * and a new press cancels it so taps can continue. The handler posts to the UI thread's looper, so
 * done and the touch listener never run at the same time over the shared builder and lastChange.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;

/**
 * Records a vibration pattern from taps: the watch vibrates while a finger is down. Two seconds
 * after the last tap the screen finishes with the pattern as "off,on,off,on,…" milliseconds
 * (starting with 0 so it plays at once).
 */
public class VibrateRecordActivity extends WearActivityBase {
    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";
    private static final int DONE_AFTER_MS = 2000;
    private static final long MAX_VIBRATION_MS = 10000;

    private final Handler handler = new Handler();
    private final StringBuilder pattern = new StringBuilder();
    /**
     * -1 means no touch has happened yet, so the first press records 0 rather than a time since
     * boot.
     */
    private long lastChange = -1;

    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            Intent result = new Intent();
            result.putExtra(EXTRA_PATTERN, pattern.toString());
            setResult(RESULT_OK, result);
            finish();
        }
    };

    public static void show(Activity parent, int requestCode) {
        parent.startActivityForResult(new Intent(parent, VibrateRecordActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(R.string.vibrate_record_hint);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(done);
                    // Example: down at 1000, up at 1300, down at 1800 and up at 1900 give
                    // "0,300,500,100".
                    append(lastChange < 0 ? 0 : SystemClock.uptimeMillis() - lastChange);
                    // A press longer than ten seconds stops vibrating at that point, but its full
                    // length is still recorded on release.
                    vibrator.vibrate(MAX_VIBRATION_MS);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    vibrator.cancel();
                    append(SystemClock.uptimeMillis() - lastChange);
                    handler.postDelayed(done, DONE_AFTER_MS);
                }
                return true;
            }
        });
        setContentView(view);
    }

    /**
     * Appends one duration and restamps lastChange, so the next entry measures from this moment.
     */
    private void append(long millis) {
        if (pattern.length() > 0) {
            pattern.append(',');
        }
        pattern.append(millis);
        lastChange = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these steps, done could still fire after the activity is gone and the vibrator
        // could keep running.
        handler.removeCallbacks(done);
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }
}
