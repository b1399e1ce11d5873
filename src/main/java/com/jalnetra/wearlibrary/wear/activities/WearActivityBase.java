/*
 * Base activity for wear screens: it enables ambient mode and checks that the device runs API 21
 * or newer and has usable Google Play services, finishing with a toast if not. It then inflates a
 * base layout that holds a time label, a lock screen, an activity drawer and a keyboard. Subclass
 * content is routed into the drawer by the overridden setContentView methods. Ambient callbacks
 * show the time and are forwarded to the keyboard and drawer, and loadAssets swaps the drawer for
 * a progress lock screen while AssetLoader runs. onCreate must finish normally before
 * setContentView, the ambient callbacks or loadAssets are used, because they rely on the views it
 * looks up.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.ActivityDrawer;
import com.jalnetra.wearlibrary.wear.views.Keyboard;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WearActivityBase extends WearableActivity {

    private ActivityDrawer activityDrawer;
    private Keyboard keyboard;

    private View lockScreenView;

    private TextView timeView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabling ambient mode makes the system call onEnterAmbient, onExitAmbient and
        // onUpdateAmbient below.
        setAmbientEnabled();
        // Initialised before anything reads WatchLayout.isRoundWatch.
        WatchLayout.init(this);


        //// Check for problems

        // Too old android
        if(Build.VERSION.SDK_INT < 21) {
            // Each failed check returns before the layout is set, so the view fields stay null;
            // onDestroy guards against that.
            Toast.makeText(this, R.string.android_version_outdated, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Check for google play services
        int pcheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // An outdated Play services install gets its own message; any other non-success code shows
        // the library's error string followed by the numeric code in parentheses.
        if(pcheck == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(this, R.string.google_play_services_oudated, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if(pcheck != ConnectionResult.SUCCESS) {
            String errorString = GoogleApiAvailability.getInstance().getErrorString(pcheck);
            Toast.makeText(this, errorString + " (" + pcheck + ")", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //// Set layout

        // Set base layout
        super.setContentView(R.layout.activity_base);
        // The superclass method is used here because this class's own setContentView forwards to
        // the drawer, which does not exist until this layout is inflated.
        timeView = (TextView) findViewById(R.id.activityBaseTimeView);
        lockScreenView = findViewById(R.id.activityBaseLockScreen);
        activityDrawer = (ActivityDrawer) findViewById(R.id.activityBaseDrawer);
        keyboard = (Keyboard) findViewById(R.id.activityBaseKeyboard);

        // Forward watch layout changes to this activity
        new WearLinearLayout(this) {
            @Override
            protected void onApplyWatchLayout() {
                // The anonymous layout is not added to any view; its override only relays watch
                // layout changes to this activity's hook.
                WearActivityBase.this.onApplyWatchLayout();
            }
        };
    }

    protected void setKeepScreenOn(boolean keep) {
        if(keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // The inflated view has no parent and is passed to the View overload, so it also ends up
        // inside the drawer.
        setContentView(LayoutInflater.from(this).inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        // Subclass content lives inside the drawer, so this needs the drawer found in onCreate.
        activityDrawer.setContentView(view);
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public ActivityDrawer getDrawer() {
        return activityDrawer;
    }

    public boolean isRoundWatchLayout() {
        return WatchLayout.isRoundWatch;
    }

    /**
     * Empty by default; subclasses override it to react when the watch layout is applied.
     */
    protected void onApplyWatchLayout() {
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // The time label is shown only in ambient mode, and the lock screen background is black in
        // ambient mode and white otherwise.
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(getTimeText());
        lockScreenView.setBackgroundColor(Color.BLACK);
        getKeyboard().onEnterAmbient(ambientDetails);
        getDrawer().onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        timeView.setVisibility(View.GONE);
        lockScreenView.setBackgroundColor(Color.WHITE);
        getKeyboard().onExitAmbient();
        getDrawer().onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        // Called periodically while in ambient mode, so the shown time stays current.
        timeView.setText(getTimeText());
        getKeyboard().onUpdateAmbient();
        getDrawer().onUpdateAmbient();
    }

    private String getTimeText() {
        // Formats the current time in the locale's short time style.
        return SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    /**
     * Each callback checks isDestroyed so a callback arriving after the activity is gone leaves
     * its views untouched; loading hides the drawer behind the lock screen until done.
     */
    protected void loadAssets() {
        AssetLoader.startLoadingInForeground(this, new AssetLoader.Callback() {
            @Override
            public void onStartLoadingAssets() {
                if(!isDestroyed()) {
                    lockScreenView.setVisibility(View.VISIBLE);
                    activityDrawer.setVisibility(View.GONE);
                    TextView textView = (TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel);
                    textView.setText(getResources().getString(R.string.installing, "0%"));
                }
            }

            @Override
            public void onDoneLoadingAssets() {
                if(!isDestroyed()) {
                    lockScreenView.setVisibility(View.GONE);
                    activityDrawer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressedLoadingAssets(int percent) {
                if(!isDestroyed()) {
                    ProgressBar progressBar = (ProgressBar) lockScreenView.findViewById(R.id.activityBaseLockScreenProgress);
                    progressBar.setProgress(percent);

                    TextView textView = (TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel);
                    // The percent is formatted into the installing string, e.g. 40 becomes the
                    // text with "40%".
                    textView.setText(getResources().getString(R.string.installing, percent + "%"));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so the keyboard and drawer can handle requests they started.
        getKeyboard().onActivityResult(requestCode, resultCode, data);
        activityDrawer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The drawer is missing when onCreate finished early
        if(activityDrawer != null) {
            activityDrawer.onActivityDestroy();
        }
    }
}
