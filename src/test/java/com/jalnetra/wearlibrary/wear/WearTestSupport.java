package com.jalnetra.wearlibrary.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalnetra.wearlibrary.LinkTestSupport;
import com.jalnetra.wearlibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the library's screens as the watch does: a caller starts one with its show(...), the
 * screen gets that Intent, the user taps, the caller reads the result.
 */
public final class WearTestSupport {
    private WearTestSupport() {
    }

    /** The caller of a screen: a plain activity. */
    public static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity the caller asked for and shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startRequested(Activity caller) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        return (T) launch(request.intent);
    }

    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due in the next ms milliseconds. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A finger tap at (x, y) in the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the central row of the screen's list (ListActivityLayout's). */
    public static void tapCentralRow(Activity activity) {
        View list = activity.findViewById(R.id.listLayoutList);
        tap(list, list.getWidth() / 2f, list.getHeight() / 2f);
    }

    /**
     * Activities started by the watch or, on the data layer's thread, by the phone (one list,
     * newest first), found by class name or action.
     */
    public static final class Started {
        private final List<Intent> seen = new ArrayList<Intent>();

        public Intent await(String classNameOrAction) throws Exception {
            Intent[] found = new Intent[1];
            LinkTestSupport.await(() -> {
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    seen.add(0, next);
                }
                for (Intent intent : seen) {
                    if (found[0] == null && (classNameOrAction.equals(intent.getAction())
                            || intent.getComponent() != null && intent.getComponent().getClassName().equals(classNameOrAction))) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            });
            seen.remove(found[0]);
            return found[0];
        }
    }
}
