/*
 * Stand-in for the Wearable support library 2.x (com.google.android.support:wearable, not served
 * by any registry): android.support.wearable.view.DelayedConfirmationView, only the members
 * WearVideos calls.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A countdown drawn as a ring that fills around the image. start() runs it for the total time and
 * then calls onTimerFinished; a tap calls onTimerSelected (the countdown goes on until reset()).
 */
public class DelayedConfirmationView extends ImageView {
    private static final int TICK_MS = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTime = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            long remaining = totalTimeMs - (SystemClock.uptimeMillis() - startTime);
            if (remaining <= 0) {
                startTime = -1;
                if (listener != null) {
                    listener.onTimerFinished(DelayedConfirmationView.this);
                }
            } else {
                handler.postDelayed(this, Math.min(TICK_MS, remaining));
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The ring is always white and 4 dp wide here, and attrs and defStyle only reach ImageView;
     * the library's DelayedConfirmationView is a CircledImageView and styles its circle from
     * layout attributes.
     */
    public DelayedConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFFFFFFFF);
        setClickable(true);
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(tick);
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(tick, Math.min(TICK_MS, totalTimeMs));
        invalidate();
    }

    public void reset() {
        handler.removeCallbacks(tick);
        startTime = -1;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onTimerSelected(this);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime >= 0 && totalTimeMs > 0) {
            float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
            float inset = ringPaint.getStrokeWidth() / 2;
            canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90, 360 * done, false, ringPaint);
        }
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
