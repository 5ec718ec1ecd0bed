/*
 * Holds the app's theme mode and scale mode in a lazily created singleton. Both are read from
 * PreferenceStore once, in the constructor, and each is written back as a string when set.
 * applyTheme passes the mode's style to the activity; setTheme affects only views inflated after
 * the call.
 */
package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;

public final class ThemeManager {
  private int themeMode = 0;
  private int scaleMode = 1;

  private static ThemeManager instance;

  public static ThemeManager getInstance() {
    if (instance == null) {
      instance = new ThemeManager();
    }
    return instance;
  }

  public static void applyTheme(@NonNull AppCompatActivity activity) {
    activity.setTheme(getInstance().getThemeResId());
  }

  private ThemeManager() {
    loadThemeMode();
    loadScaleMode();
  }

  /**
   * Mode 1 selects the dark style. Every other value, including unvalidated ones set through
   * setThemeMode, gives the default style.
   */
  public @StyleRes int getThemeResId() {
    switch (themeMode) {
      case 1:
        return R.style.TMThemeDark;
      default:
        return R.style.TMTheme;
    }
  }

  public int getThemeMode() {
    return themeMode;
  }

  public void setThemeMode(int mode) {
    themeMode = mode;
    saveThemeMode(mode);
  }

  private void saveThemeMode(int mode) {
    PreferenceStore.setAppTheme(Integer.toString(mode));
  }

  private void loadThemeMode() {
    // Integer.valueOf throws NumberFormatException if the stored text is not a number; numbers
    // other than 0 and 1 become 0.
    themeMode = validateMode(Integer.valueOf(PreferenceStore.getAppTheme()));
  }

  public int getScaleMode() {
    return scaleMode;
  }

  public void setScaleMode(int mode) {
    scaleMode = mode;
    saveScaleMode(mode);
  }

  private void saveScaleMode(int mode) {
    PreferenceStore.setWidgetTheme(Integer.toString(mode));
  }

  /**
   * The scale mode is stored under the widget theme preference, read back by this method and
   * written by saveScaleMode.
   */
  private void loadScaleMode() {
    scaleMode = validateMode(Integer.valueOf(PreferenceStore.getWidgetTheme()));
  }

  /**
   * Resolves the attribute with references followed and returns the raw data field, or defValue
   * when the theme lacks the attribute.
   */
  public static int resolveThemeAttribute(Context context, int attr, int defValue) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return defValue;
    }
    return value.data;
  }

  /**
   * Maps a stored mode to 0 or 1; anything else falls back to 0.
   */
  public static int validateMode(int mode) {
    switch (mode) {
      case 0:
        return 0;
      case 1:
        return 1;
      default:
        return 0;
    }
  }
}
