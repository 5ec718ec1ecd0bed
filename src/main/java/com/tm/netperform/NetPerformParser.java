/*
 * Turns the JSON string under the netperform key of a Bundle into an UploadConfig, enabling
 * measurement upload only when upload_measurements is 1 and the settings target Android.
 */
package com.tm.netperform;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class NetPerformParser {

  UploadConfig parseBundle(Bundle bundle) throws Exception {

    return this.parseSettings(bundle.getString("netperform"));
  }

  private UploadConfig parseSettings(String netPerformSettings) throws JSONException {

    final UploadConfig cfg = new UploadConfig();

    // Missing or empty settings yield the default config with upload off; malformed JSON throws
    // instead.
    if (netPerformSettings == null || netPerformSettings.length() == 0) {
      return cfg;
    }

    final JSONObject settings = new JSONObject(netPerformSettings);

    if (!isAndroidTarget(settings)) {
      return cfg;
    }

    if (settings.has("upload_measurements")) {
      cfg.uploadMeasurements = settings.optInt("upload_measurements", 0) == 1;
    }

    return cfg;
  }

  /**
   * True when os is absent or its value contains android; the match is case-sensitive.
   */
  private boolean isAndroidTarget(JSONObject settings) {
    return !settings.has("os") || settings.has("os") && settings.optString("os").contains("android");
  }

  /**
   * Any exception while reading the bundle counts as no data.
   */
  public static boolean hasNetPerformData(Bundle bundle) {

    try {
      return bundle.getString("netperform") != null;
    } catch (Exception e) {
      return false;
    }
  }
}
