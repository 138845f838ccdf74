/*
 * Turns a color state list resource into a StateListDrawable holding two solid color drawables:
 * one for the pressed state and one for all other states.
 */
package com.dalnetra.writer.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableHelper {
    /**
     * An empty state set matches any state, so it is added after the pressed entry because
     * StateListDrawable uses the first match.
     */
    private static final int[] DEFAULT_STATE = new int[] {};
    private static final int[] PRESSED_STATE = new int[] { android.R.attr.state_pressed };

    public static Drawable fromColorStateList(Context context, int colorsResId) {
        final ColorStateList colorStateList = context.getResources().getColorStateList(colorsResId);
        StateListDrawable drawable = new StateListDrawable();
        // Transparent is used only when no entry of the color list matches the pressed state.
        drawable.addState(PRESSED_STATE, new ColorDrawable(colorStateList
                .getColorForState(PRESSED_STATE, Color.TRANSPARENT)));
        drawable.addState(DEFAULT_STATE, new ColorDrawable(colorStateList.getDefaultColor()));
        return drawable;
    }
}
