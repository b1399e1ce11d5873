/*
 * Stand-in for the Wearable support library 2.x (com.google.android.support:wearable, not served
 * by any registry): android.support.wearable.activity.ConfirmationActivity, only the members
 * WearVideos calls.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the requested success, failure or open-on-phone animation with its optional message, then
 * finishes by itself.
 */
public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "android.support.wearable.activity.extra.MESSAGE";
    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    /** How long the animation runs before the activity finishes. */
    static final int DURATION_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);

        // One plain shape per kind: a green disc for success, a red one for failure, a blue one
        // for open on phone. It grows in over the animation's first half.
        ShapeDrawable disc = new ShapeDrawable(new OvalShape());
        disc.getPaint().setColor(type == FAILURE_ANIMATION ? 0xFFE53935 : type == OPEN_ON_PHONE_ANIMATION ? 0xFF1E88E5 : 0xFF43A047);
        TextView icon = new TextView(this);
        icon.setBackground(disc);
        int size = (int) (80 * density);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));
        icon.setScaleX(0.2f);
        icon.setScaleY(0.2f);
        icon.animate().scaleX(1).scaleY(1).setDuration(DURATION_MS / 2);

        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (message != null) {
            TextView text = new TextView(this);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
        }
        setContentView(layout);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION_MS);
    }
}
