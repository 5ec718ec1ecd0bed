/*
 * Sets a custom font on a TextView, either from a font name read from a layout attribute
 * (applyTypeface) or from a name passed in directly (applyFont). Both paths end in applyFont,
 * which loads the font file from the app assets and caches it so that later views reuse the same
 * Typeface. Failures are logged, not thrown.
 */
package com.tm.util.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.TextView;

import com.tm.AppStyleables;

import java.lang.ref.SoftReference;

public class TypefaceHelper {
    /**
     * Holds at most 5 fonts keyed by asset path. A soft reference cleared under memory pressure
     * counts as a miss, and the font is loaded again.
     */
    private static final LruCache<String, SoftReference<Typeface>> typefaceCache = new LruCache<>(5);

    public static void applyTypeface(TextView targetTextView, Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.IconViewStyleable.TypefaceTextView, 0, 0);
        try {
            String font = styledAttributes.getString(0);
            // Skipped in the layout editor and when the attribute is missing or empty.
            if (!targetTextView.isInEditMode() && !TextUtils.isEmpty(font)) {
                applyFont(targetTextView, context, font);
            }
        } catch (Exception e) {
            Log.e("TypefaceHelper", e.getMessage());
        } finally {
            // Done in finally so the TypedArray is recycled even when applying the font throws.
            styledAttributes.recycle();
        }
    }

    public static void applyFont(TextView targetTextView, Context context, String fontName) {
        try {
            // A name such as Roboto becomes fonts/Roboto.ttf, which serves as both the asset path
            // and the cache key.
            String fontString = String.format("fonts/%s.ttf", new Object[]{fontName});
            SoftReference<Typeface> cached = typefaceCache.get(fontString);
            Typeface typeface = cached == null ? null : cached.get();
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontString);
                typefaceCache.put(fontString, new SoftReference<>(typeface));
            }
            targetTextView.setTypeface(typeface);
            // ORs the bit into the existing paint flags, so flags that are already set stay on.
            targetTextView.setPaintFlags(targetTextView.getPaintFlags() | 128);
        } catch (Exception e) {
            Log.e("TypefaceHelper", e.getMessage());
        }
    }
}
