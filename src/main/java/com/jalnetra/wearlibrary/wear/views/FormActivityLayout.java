/*
 * Hosts a vertical form of FormView rows inside a scrolling view that the activity's keyboard and
 * drawer are bound to. Rows are added through appendView, which can mark a row as the initial one
 * and then recomputes every row's dp paddings from its type, its neighbours and the watch shape;
 * onApplyWatchLayout recomputes them again. The inner container paints full-width color bands
 * behind rows that report a form background color. Ambient callbacks switch the background and
 * forward to each child that implements AmbientView. The hosting context must be a
 * WearActivityBase, because construction already calls into its keyboard and drawer.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class FormActivityLayout extends WearLinearLayout implements AmbientView {

    private ListenerNestedScrollView scrollView;
    private LinearLayout container;
    /**
     * Read by the container's onDraw; true between onEnterAmbient and onExitAmbient, when no row
     * bands are painted.
     */
    private boolean isAmbient;

    public FormActivityLayout(Context context) {
        super(context);
        init();
    }

    public FormActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so the layout is built and bound to the keyboard and drawer as
     * soon as the view exists; a context that is not a WearActivityBase fails here with a
     * ClassCastException.
     */
    private void init() {
        setBackgroundColor(Color.WHITE);

        // ScrollView
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.form_activity_layout, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The cast requires the view with this id in the inflated layout to be a
        // ListenerNestedScrollView.
        scrollView = (ListenerNestedScrollView) findViewById(R.id.formActivityScrollView);

        // Inner LinearLayout
        container = new LinearLayout(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Each FormView with a nonzero form color gets a full-width band from its top to
                // its bottom. The first band is stretched up to 0 and the last down to
                // getHeight(), so the padding above the first row and below the last row take
                // their color. For example, with two colored rows, row 0 fills 0 to its bottom and
                // row 1 fills its top to getHeight(). Bands are drawn before super.onDraw so they
                // sit underneath.
                if (!isAmbient) {
                    // Fill background color from background color of specific views
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child instanceof FormView) {
                            int color = ((FormView) child).getFormBackgroundColor();
                            if (color != 0) {
                                Paint paint = new Paint();
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(color);
                                canvas.drawRect(0, i == 0 ? 0 : child.getTop(), getWidth(),
                                        i == getChildCount() - 1 ? getHeight() : child.getBottom(),
                                        paint);
                            }
                        }
                    }
                }
                super.onDraw(canvas);
            }
        };
        container.setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default, so without this the bands would never be painted.
        container.setWillNotDraw(false);
        // The container wraps its content in height, so it can grow taller than the screen and
        // scroll.
        scrollView.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Don't auto-collapse the keyboard on type
        getKeyboard().setAutoCollapseOnType(false);
        getKeyboard().registerContentView(scrollView);

        // Bind the ScrollView to the drawer
        getDrawer().registerScrollView(scrollView);
    }

    /**
     * Both getters cast the context on every call, and they are already used from the constructor.
     */
    public Keyboard getKeyboard() {
        return ((WearActivityBase) getContext()).getKeyboard();
    }

    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    /**
     * Meant to be called by the owning activity when it is destroyed; only the keyboard is told.
     */
    public void onActivityDestroy() {
        getKeyboard().onActivityDestroy();
    }

    /**
     * After this the container is empty, so the next appended row counts as initial again.
     */
    public void clearViews() {
        container.removeAllViews();
        getKeyboard().setVisible(false, null);
    }

    public void appendView(FormView view) {
        appendView(view, false);
    }

    /**
     * Attaches the row to this layout before adding it. A row becomes initial when the container
     * is empty or the caller forces it; nothing here clears the flag, so a forced row later in the
     * list also gets initial-row padding. All rows are re-padded because the new row changes its
     * predecessor's neighbour.
     */
    public void appendView(FormView view, boolean isInitialView) {
        view.setLayout(this);
        if (container.getChildCount() == 0 || isInitialView) {
            view.setIsInitialView();
        }
        container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        updateViewPaddings();
    }

    /**
     * Every child is cast to FormView, so only rows added through appendView may live in the
     * container. Values are in dp. For three buttons in a run, the first gets top 10 and bottom 5,
     * the middle 5 and 5, and the last 5 and 10, giving 10 dp between buttons and 10 dp at each
     * outer edge.
     */
    private void updateViewPaddings() {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Determine views
            FormView view = (FormView) container.getChildAt(i);
            FormView viewPrev = i == 0 ? null : (FormView) container.getChildAt(i - 1);
            FormView viewNext = i == container.getChildCount() - 1 ? null :
                    (FormView) container.getChildAt(i + 1);

            // Paddings
            float paddingLeft, paddingRight, paddingTop, paddingBottom;

            // Left/right padding
            if (view instanceof FormFullScreenView) {
                paddingLeft = paddingRight = 0;
            } else if (isRoundWatch()) {
                paddingLeft = paddingRight = 32;
            } else {
                paddingLeft = paddingRight = 10;
            }

            // Top/bottom paddings
            if (view instanceof FormFullScreenView) {
                paddingTop = paddingBottom = 0;
            } else if (view instanceof FormButton) {
                if (viewPrev instanceof FormButton && viewNext instanceof FormButton) {
                    paddingTop = paddingBottom = 5;
                } else if (viewNext instanceof FormButton) {
                    paddingTop = 10;
                    paddingBottom = 5;
                } else if (viewPrev instanceof FormButton) {
                    paddingTop = 5;
                    paddingBottom = 10;
                } else {
                    paddingTop = paddingBottom = 10;
                }
            } else if (view instanceof FormTitleView) {
                paddingTop = view.isInitialView() && isRoundWatch() ? 35 : 5;
                paddingBottom = 0;
            } else if (view instanceof FormEditText || view instanceof FormTextView) {
                if (view.isInitialView()) {
                    paddingTop = isRoundWatch() ? 25 : 5;
                } else {
                    paddingTop = viewPrev instanceof FormTitleView ? 10 : 0;
                }
                paddingBottom = viewNext instanceof FormSeparator ? 0 : 10;
            } else {
                paddingTop = view.isInitialView() ? (isRoundWatch() ? 35 : 5) : 0;
                paddingBottom = 0;
            }

            AndroidHelper.setPaddingTopDp(view, paddingTop);
            AndroidHelper.setPaddingBottomDp(view, paddingBottom);
            AndroidHelper.setPaddingLeftDp(view, paddingLeft);
            AndroidHelper.setPaddingRightDp(view, paddingRight);
        }
    }

    /**
     * The scroll runs 200 ms later on the UI thread and reads view.getTop() at that moment, not at
     * the time of the call.
     */
    protected void showView(final FormView view) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        }, 200);
    }

    /**
     * Uses the same delayed scroll as showView, then calls the row's own click(); for a FormButton
     * that goes through its normal tap handling.
     */
    private void clickView(final FormView view) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
                view.click();
            }
        }, 200);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // The container's bottom padding is the chin height plus 35, so with a 30 dp chin the last
        // row gets 65 dp of room below it.
        AndroidHelper.setPaddingBottomDp(container, WatchLayout.watchChinHeight + 35);
        // Re-padded so the values that depend on isRoundWatch are computed again after the watch
        // layout has been applied.
        updateViewPaddings();
    }

    // AmbientView
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Only the layout's own background changes here; children switch themselves in their own
        // onEnterAmbient.
        setBackgroundColor(Color.BLACK);

        // Invoke onEnterAmbient forward on all children
        ViewGroup vg = container;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof AmbientView) {
                ((AmbientView) child).onEnterAmbient(ambientDetails);
            }
        }

        // Set after forwarding and before invalidate, so the redraw this triggers skips the color
        // bands.
        isAmbient = true;
        vg.invalidate();
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(Color.WHITE);

        // Invoke onExitAmbient forward on all children
        ViewGroup vg = container;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof AmbientView) {
                ((AmbientView) child).onExitAmbient();
            }
        }

        // Cleared before invalidate, so the redraw paints the bands again.
        isAmbient = false;
        vg.invalidate();
    }

    /**
     * Only forwards; the background and the flag stay as onEnterAmbient left them.
     */
    @Override
    public void onUpdateAmbient() {
        // Invoke onUpdateAmbient forward on all children
        ViewGroup vg = container;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof AmbientView) {
                ((AmbientView) child).onUpdateAmbient();
            }
        }
    }
}
