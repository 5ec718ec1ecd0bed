/*
 * Bundles exported settings, two raw strings plus string and boolean preference maps, into a
 * serializable record that toJson turns into JSON using the stable configuration.
 */
package com.tm.export

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

@Serializable
@Keep
data class AppSettings(
    val speedTestHistory: String,
    val dataLimits: String,
    val appPreferencesStrings: Map<String, String>,
    val appPreferencesBool: Map<String, Boolean>
) {
    companion object {
        fun toJson(appSettings: AppSettings) =
            Json(JsonConfiguration.Stable).stringify(serializer(), appSettings)
    }
}
