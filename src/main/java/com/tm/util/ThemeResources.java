/*
 * Picks the dark or light variant of widget backgrounds, text colors, tint and divider color; a
 * theme manager scale mode of 1 selects the dark resources. The background and divider methods
 * return resource IDs for callers to resolve, while the text and tint methods resolve colors
 * through the given context and return ARGB values. The mode is read on every call, so a theme
 * change takes effect on the next lookup.
 */
package com.tm.util;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.evnedex.tmplus.R;

public class ThemeResources {
    public static String SET_BACKGROUND_RESOURCE = "setBackgroundResource";
    public static String SET_COLOR_FILTER = "setColorFilter";


    @DrawableRes
    public static int widgetBodySmallBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_widget_body_small_dark;
        }
        return R.drawable.bg_widget_body_small_light;
    }

    @DrawableRes
    public static int widgetHeaderSmallBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_widget_header_small_dark;
        }
        return R.drawable.bg_widget_header_small_light;
    }

    @DrawableRes
    public static int widgetBodyBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_widget_body_dark;
        }
        return R.drawable.bg_widget_body_light;
    }

    @DrawableRes
    public static int widgetHeaderBackground() {
        if (isDarkTheme()) {
            return R.drawable.bg_widget_header_dark;
        }
        return R.drawable.bg_widget_header_light;
    }

    /**
     * The context is used only to resolve the color and must be non-null.
     */
    @ColorInt
    public static int widgetHeaderTextColor(Context context) {
        if (isDarkTheme()) {
            return context.getResources().getColor(R.color.widget_header_text_dark_color);
        }
        return context.getResources().getColor(R.color.widget_header_text_light_color);
    }

    @ColorInt
    public static int widgetBodyTextColor(Context context) {
        if (isDarkTheme()) {
            return context.getResources().getColor(R.color.widget_body_text_dark_color);
        }
        return context.getResources().getColor(R.color.widget_body_text_light_color);
    }

    @ColorInt
    public static int widgetTintColor(Context context) {
        if (isDarkTheme()) {
            return context.getResources().getColor(R.color.widget_tint_dark_color);
        }
        return context.getResources().getColor(R.color.widget_tint_light_color);
    }

    /**
     * Unlike the text and tint methods, this returns a color resource ID, not a resolved color.
     */
    @ColorRes
    public static int dividerColor() {
        if (isDarkTheme()) {
            return R.color.divider_dark;
        }
        return R.color.divider_light;
    }

    private static boolean isDarkTheme() {
        // Any scale mode other than 1 falls back to the light resources.
        return ThemeManager.getInstance().getScaleMode() == 1;
    }
}
