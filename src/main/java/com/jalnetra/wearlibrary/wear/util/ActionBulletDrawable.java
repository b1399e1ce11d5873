/*
 * Builds circular state-list drawables for action bullets, with one filled circle for each of the
 * disabled, pressed and default states. The fixed variant takes all three colors from resources.
 * The material variant takes a base color and darkens it to get the pressed shade.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.jalnetra.wearlibrary.R;

/**
 * Drawable for an action bullet
 */
public class ActionBulletDrawable extends StateListDrawable {
    /**
     * Disabled is added first because a StateListDrawable uses the first entry that matches, so a
     * pressed but disabled bullet still shows the disabled color. The empty state set matches
     * anything, so it must stay last.
     */
    public static ActionBulletDrawable getAction(Context context) {
        ActionBulletDrawable result = new ActionBulletDrawable();
        result.addState(new int[] {-android.R.attr.state_enabled}, new CircleDrawable(context.getResources().getColor(R.color.action_disabled)));
        result.addState(new int[] {android.R.attr.state_pressed}, new CircleDrawable(context.getResources().getColor(R.color.action_pressed)));
        result.addState(new int[0], new CircleDrawable(context.getResources().getColor(R.color.action)));
        return result;
    }

    public static Drawable getMaterialAction(Context context) {
        return getMaterialAction(context, context.getResources().getColor(R.color.colorPrimaryDark));
    }

    public static Drawable getMaterialAction(Context context, int color) {
        ActionBulletDrawable result = new ActionBulletDrawable();
        result.addState(new int[] {-android.R.attr.state_enabled}, new CircleDrawable(context.getResources().getColor(R.color.action_disabled)));
        result.addState(new int[] {android.R.attr.state_pressed}, new CircleDrawable(getPressedColor(color)));
        result.addState(new int[0], new CircleDrawable(color));
        return result;
    }

    /**
     * Scales the HSV value by 0.8 and keeps hue and saturation, so a base color with value 1.0
     * comes back at 0.8, a darker shade of the same color.
     */
    private static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(hsv);
    }

    private static class CircleDrawable extends ShapeDrawable {
        public CircleDrawable(int color) {
            super(new OvalShape());
            getPaint().setColor(color);
        }
    }
}
