package io.cloudx.adapter.googlecommon

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException

/** A Google ad unit the waterfall preloads, and the ad format it serves ("interstitial", "native"). */
data class PlacementConfig(val adUnitId: String, val format: String)

/**
 * The placements under [key]: a JSON array of {"adUnitId", "format"} (format defaults to "interstitial").
 * Entries without an ad unit id are skipped; a missing or malformed value gives an empty list.
 */
fun Bundle.getWaterfallPlacements(key: String): List<PlacementConfig> {
    val array = try {
        JSONArray(getString(key) ?: return emptyList())
    } catch (e: JSONException) {
        return emptyList()
    }
    return (0 until array.length()).mapNotNull { i ->
        val entry = array.optJSONObject(i) ?: return@mapNotNull null
        val adUnitId = entry.optString("adUnitId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        PlacementConfig(adUnitId, entry.optString("format", "interstitial"))
    }
}
