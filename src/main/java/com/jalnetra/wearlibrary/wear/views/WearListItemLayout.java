/*
 * List row for WearableListView that shows either text with an icon, which is a plain image or a
 * circular bullet, or a custom child view, and restyles itself as the list reports whether it sits
 * at the center. Child views are looked up in onFinishInflate, which also puts the row in its
 * off-center state: scaled to 0.8, faded and grayed. onCenterPosition and onNonCenterPosition move
 * between that state and full size and color, using the bullet color, fill and tint stored by the
 * setters. Each icon or custom setter records the icon mode and calls updateLayout, which picks
 * margins and icon size from the watch shape and the large-icon flags.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

public class WearListItemLayout extends WearLinearLayout implements WearableListView.OnCenterProximityListener {
    private ImageView imageView;
    private TextView textView;
    private LinearLayout customContainer;
    private LinearLayout customView;
    private View bulletCircleView;

    /**
     * Kept so that leaving ambient mode restores it; while ambient, the row shows a transparent
     * background instead.
     */
    private int backgroundColor = 0;
    private boolean bulletFilled;
    /**
     * The un-grayed bullet color; setBulletIcon replaces 0 with R.color.action before storing it.
     */
    private int bulletColor;
    private View bulletView;
    private ImageView bulletImageView;
    /**
     * 0 means no tint, in which case setImageTint clears the color filter.
     */
    private int tintColor;
    private boolean isAmbient;
    /**
     * Set to true only by the bitmap setImageIcon; canHaveLargeIcon is set by applyLargeIconLayout
     * and is not cleared in this class.
     */
    private boolean isLargeIcon;
    private boolean canHaveLargeIcon;

    /**
     * The text view's typeface, captured on the first italic request and reused to restore upright
     * text.
     */
    private Typeface tf;

    public WearListItemLayout(Context context) {
        this(context, null);
    }

    public WearListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (ImageView)findViewById(R.id.wlistItemImage);
        textView = (TextView)findViewById(R.id.wlistItemText);
        customView = (LinearLayout)findViewById(R.id.wlistCustomView);
        customContainer = (LinearLayout)findViewById(R.id.wlistCustomContainer);
        bulletView = findViewById(R.id.wlistItemBullet);
        bulletCircleView = findViewById(R.id.wlistItemBulletCircle);
        bulletImageView = (ImageView)findViewById(R.id.wlistItemBulletImage);

        // This starting look matches what onNonCenterPosition applies, so a row is drawn
        // off-center until the list says otherwise.
        imageView.setScaleX(0.8f);
        imageView.setScaleY(0.8f);
        imageView.setAlpha(0.4f);
        textView.setAlpha(0.4f);
        customContainer.setAlpha(0.3f);
        // setBulletGrayScale and setBulletIcon cast this background back to ListBulletDrawable, so
        // they rely on onFinishInflate having run first.
        bulletCircleView.setBackground(new ListBulletDrawable(getContext()));
        bulletCircleView.setScaleX(0.8f);
        bulletCircleView.setScaleY(0.8f);

        setImageGrayScale(true);
        setBulletGrayScale(true);

        updateLayout();
    }

    @Override
    public void onCenterPosition(boolean animate) {
        setBulletGrayScale(false);
        // A duration of 0 makes the animator apply the target values at once.
        bulletCircleView.animate().setDuration(animate ? 200 : 0).scaleX(1).scaleY(1);

        setImageGrayScale(false);
        imageView.animate().setDuration(animate ? 200 : 0).scaleX(1).scaleY(1).alpha(1);

        if (animate) {
            textView.animate().setDuration(200).alpha(1);
        } else {
            textView.setAlpha(1);
        }

        // The custom container changes alpha without animation in both directions.
        customContainer.setAlpha(1);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        setBulletGrayScale(true);
        bulletCircleView.animate().setDuration(animate ? 200 : 0).scaleX(0.8f).scaleY(0.8f);

        setImageGrayScale(true);
        imageView.animate().setDuration(animate ? 200 : 0).scaleX(0.8f).scaleY(0.8f).alpha(0.4f);

        // In ambient mode off-center text stays fully opaque.
        if (isAmbient) {
            textView.setAlpha(1);
        } else if (animate) {
            textView.animate().setDuration(200).alpha(0.4f);
        } else {
            textView.setAlpha(0.4f);
        }

        customContainer.setAlpha(0.3f);
    }

    /**
     * Graying swaps the stored color for action_grayed. The bullet icon itself is grayed only for
     * an outlined bullet; on a filled bullet it keeps tintColor even off-center.
     */
    private void setBulletGrayScale(boolean grayed) {
        int bulletColor = this.bulletColor;
        if (grayed) {
            bulletColor = getResources().getColor(R.color.action_grayed);
        }

        ListBulletDrawable bg = (ListBulletDrawable)bulletCircleView.getBackground();
        bg.setBullet(bulletColor, bulletFilled);

        setImageTint(bulletImageView, !bulletFilled && grayed, tintColor);
    }

    private void setImageGrayScale(boolean grayed) {
        setImageTint(imageView, grayed, tintColor);
    }

    /**
     * Both cases use a MULTIPLY filter; gray takes priority over tintColor.
     */
    private void setImageTint(ImageView iv, boolean grayed, int tintColor) {
        if (grayed) {
            iv.setColorFilter(getResources().getColor(R.color.action_grayed), PorterDuff.Mode.MULTIPLY);
        } else {
            if (tintColor != 0) {
                iv.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            } else {
                iv.setColorFilter(null);
            }
        }
    }

    public void setItemBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        setBackgroundColor(isAmbient ? Color.TRANSPARENT : this.backgroundColor);
    }

    /**
     * Reuses a child of exactly this class, since getClass equality excludes subclasses, and hides
     * the rest; otherwise builds one through its single Context constructor, wrapping any
     * reflection failure in a RuntimeException.
     */
    public View setCustomLayout(Class<? extends View> customLayoutClass) {
        textView.setVisibility(View.GONE);
        customView.setVisibility(VISIBLE);
        imageView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);

        View customItemView = null;
        for (int i = 0; i < customContainer.getChildCount(); i++) {
            View child = customContainer.getChildAt(i);
            if (child.getClass() == customLayoutClass) {
                child.setVisibility(View.VISIBLE);
                customItemView = child;
            } else {
                child.setVisibility(View.GONE);
            }
        }

        if (customItemView == null) {
            try {
                customItemView = customLayoutClass.getConstructor(Context.class).newInstance(getContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Each custom row gets a third of the full screen height minus 3, used as pixels by
            // LayoutParams: 320 gives 320 / 3 - 3 = 103.
            int height = getFullWatchScreenHeight() / 3 - 3;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            customContainer.addView(customItemView, params);
            customItemView.setVisibility(View.VISIBLE);
        }

        updateLayout();

        return customItemView;
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    /**
     * The base typeface is captured once before applying ITALIC; non-italic text is reset to it
     * only if it was captured.
     */
    public void setText(CharSequence text, boolean italic) {
        textView.setVisibility(VISIBLE);
        customView.setVisibility(View.GONE);
        textView.setText(text);

        if (italic) {
            if (tf == null) {
                tf = textView.getTypeface();
            }
            textView.setTypeface(tf, Typeface.ITALIC);
        }else if(tf != null) {
            textView.setTypeface(tf);
        }
    }

    public void setBulletIcon(int bulletIcon, int bulletColor, boolean bulletFilled, int tintColor) {
        isLargeIcon = false;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        bulletView.setVisibility(VISIBLE);
        // A zero or negative resource id shows R.drawable.empty instead.
        if (bulletIcon <= 0) {
            bulletImageView.setImageResource(R.drawable.empty);
        } else {
            bulletImageView.setImageResource(bulletIcon);
        }
        // The icon is tinted in its un-grayed look here, whatever the row's center state.
        setImageTint(bulletImageView, false, tintColor);

        if (bulletColor == 0) {
            bulletColor = getResources().getColor(R.color.action);
        }
        this.bulletColor = bulletColor;
        this.bulletFilled = bulletFilled;

        ListBulletDrawable bg = (ListBulletDrawable)bulletCircleView.getBackground();
        bg.setBullet(bulletColor, bulletFilled);


        updateLayout();
    }

    public void setImageIcon(int icon, int tintColor) {
        isLargeIcon = false;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned; with 0 the
        // previous image is left in place.
        imageView.setVisibility(icon == 0 ? View.INVISIBLE : View.VISIBLE);
        setImageTint(imageView, false, tintColor);
        if (icon != 0) {
            imageView.setImageResource(icon);
        }

        updateLayout();
    }

    public void setImageIcon(Bitmap icon, boolean large, int tintColor) {
        isLargeIcon = large;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        // Same rule as the resource variant, with null meaning no icon.
        imageView.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
        setImageTint(imageView, false, tintColor);
        if (icon != null) {
            imageView.setImageBitmap(icon);
        }

        updateLayout();
    }

    /**
     * Hides every icon kind without calling updateLayout or changing tintColor.
     */
    public void setSpeechRecognitionIcon() {
        isLargeIcon = false;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();

        updateLayout();
    }

    public void applyLargeIconLayout() {
        canHaveLargeIcon = true;
        updateLayout();
    }

    /**
     * Round screens use left/right/size dp of 37/8/50 without large-icon support, 10/5/90 for a
     * large icon and 47/8/50 for a small icon with support; square screens use 7/8/50, 2/3/70 and
     * 17/8/50. The bullet gets the same margins but keeps its own size.
     */
    private void updateLayout() {
        float imageMarginLeft;
        float imageMarginRight;
        float imageSize;

        if (isRoundWatch()) {
            if (!canHaveLargeIcon) {
                imageMarginLeft = 37;
                imageMarginRight = 8;
                imageSize = 50;
            } else if (isLargeIcon) {
                imageMarginLeft = 10;
                imageMarginRight = 5;
                imageSize = 90;
            } else {
                imageMarginLeft = 47;
                imageMarginRight = 8;
                imageSize = 50;
            }
        } else {
            if (!canHaveLargeIcon) {
                imageMarginLeft = 7;
                imageMarginRight = 8;
                imageSize = 50;
            } else if (isLargeIcon) {
                imageMarginLeft = 2;
                imageMarginRight = 3;
                imageSize = 70;
            } else {
                imageMarginLeft = 17;
                imageMarginRight = 8;
                imageSize = 50;
            }
        }

        AndroidHelper.setLayoutMarginLeftDp(imageView, imageMarginLeft);
        AndroidHelper.setLayoutMarginRightDp(imageView, imageMarginRight);
        AndroidHelper.setLayoutSizeDp(imageView, imageSize, imageSize);

        AndroidHelper.setLayoutMarginLeftDp(bulletView, imageMarginLeft);
        AndroidHelper.setLayoutMarginRightDp(bulletView, imageMarginRight);

        AndroidHelper.setLayoutMarginLeftDp(customView, isRoundWatch() ? 20 : 5);
        AndroidHelper.setLayoutMarginRightDp(customView, isRoundWatch() ? 20 : 5);
    }

    public void setAmbient(boolean ambient) {
        this.isAmbient = ambient;

        textView.setTextColor(ambient ? getResources().getColor(R.color.text_ambient) : getResources().getColor(R.color.text_dark));

        // Uses the stored backgroundColor, so a color set while ambient appears when ambient ends.
        setBackgroundColor(isAmbient ? Color.TRANSPARENT : backgroundColor);
    }

    /**
     * Draws the bullet as a circle centered in its bounds, filled or outlined with a 1 px stroke;
     * setAlpha and setColorFilter are no-ops, so only setBullet changes its look.
     */
    private static class ListBulletDrawable extends Drawable {
        private Paint paint;
        private Context context;

        public ListBulletDrawable(Context context) {
            this.context = context;
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setAntiAlias(true);
            paint.setColor(context.getResources().getColor(R.color.action));
        }

        public void setBullet(int bulletColor, boolean bulletFilled) {
            paint.setColor(bulletColor);
            paint.setStyle(bulletFilled ? Paint.Style.FILL : Paint.Style.STROKE);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // Integer division before subtracting 1 keeps the edge inside the bounds: a height of
            // 41 gives 41 / 2 - 1 = 19.
            float circleRadius = getBounds().height() / 2 - 1;
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, circleRadius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
