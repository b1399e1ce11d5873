/*
 * Base activity for the phone companion screen, which subclasses fill in after onCreate has set
 * the layout. setContent puts in the title and icon and starts a screenshot slideshow on a
 * handler; onDestroy stops that slideshow. The other helpers show the floating button, open the
 * shop or community page, ask the shop about ownership, or show an HTML asset as an about dialog.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The companion app's screen: the watch app's name, icon and screenshots, a floating button, and
 * the shop, community and about actions of its menu.
 */
public abstract class CompanionAppActivityBase extends Activity {

    /**
     * Posts the slideshow steps on the thread that created the activity, so each step may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * The running slideshow step, kept so that a later setContent or onDestroy can cancel it.
     */
    private Runnable nextScreenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.companion_app_activity);
    }

    /**
     * Shows the watch app: its title, icon, and its screenshots one at a time.
     *
     * @param screenshotIntervalMs How long each screenshot is shown before the next.
     */
    protected void setContent(int titleRes, int iconRes, final int screenshotIntervalMs, final int[] screenshots) {
        ((TextView) findViewById(R.id.companionAppTitle)).setText(titleRes);
        ((ImageView) findViewById(R.id.companionAppIcon)).setImageResource(iconRes);
        final ImageView screenshot = (ImageView) findViewById(R.id.companionAppScreenshot);
        // The first screenshot shows at once, so the array needs at least one entry; an empty
        // array throws here.
        screenshot.setImageResource(screenshots[0]);
        // Cancels any slideshow from an earlier call, so only one keeps running.
        handler.removeCallbacks(nextScreenshot);
        nextScreenshot = new Runnable() {
            // Index of the screenshot on screen; it starts at 0, which matches the image set
            // above.
            private int shown;

            @Override
            public void run() {
                // Wraps around: with three screenshots the index goes 0, 1, 2, 0, and so on.
                shown = (shown + 1) % screenshots.length;
                screenshot.setImageResource(screenshots[shown]);
                // Re-posts itself, which keeps the slideshow going until it is removed.
                handler.postDelayed(this, screenshotIntervalMs);
            }
        };
        // The first change waits one full interval, because screenshot 0 is already showing.
        handler.postDelayed(nextScreenshot, screenshotIntervalMs);
    }

    @Override
    protected void onDestroy() {
        // Stops the slideshow before the views go away, so the runnable no longer fires into a
        // destroyed activity.
        handler.removeCallbacks(nextScreenshot);
        super.onDestroy();
    }

    protected void addFloatingButton(int iconRes, View.OnClickListener listener) {
        ImageButton button = (ImageButton) findViewById(R.id.companionAppFloatingButton);
        button.setImageResource(iconRes);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    protected void showShop(String source) {
        InAppShop.showShop(this, source);
    }

    protected void showShopFromFullVersionButton() {
        showShop("full_version_button");
    }

    protected void showShopFromBundleButton() {
        showShop("bundle_button");
    }

    protected boolean isFullVersion() {
        return InAppShop.isFullVersion(this);
    }

    /**
     * Only this app's full version is owned, not the bundle.
     */
    protected boolean isSingleFullVersion() {
        return InAppShop.isSingleFullVersion(this);
    }

    protected void showGPlusCommunity() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.community_url))));
    }

    /**
     * Shows an HTML asset in a dialog, its links clickable.
     */
    protected void showAboutDialog(String assetHtml) {
        String html;
        try {
            // Reads the whole asset into memory and decodes it as UTF-8 before any view is built.
            InputStream in = getAssets().open(assetHtml);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) {
                bytes.write(buf, 0, read);
            }
            in.close();
            html = bytes.toString("UTF-8");
        } catch (IOException e) {
            // An unreadable asset shows nothing: no dialog and no error.
            return;
        }
        TextView text = new TextView(this);
        // 16 dp in pixels; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(Html.fromHtml(html));
        // Makes the links in the HTML tappable.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this).setView(text).setPositiveButton(android.R.string.ok, null).show();
    }
}
