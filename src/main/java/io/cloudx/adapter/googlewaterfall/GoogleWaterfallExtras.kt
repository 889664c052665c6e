package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.getWaterfallPlacements

/** Placements parser scoped to the waterfall adapter bundle key. */
fun Bundle.getGoogleWaterfallPlacements(): List<PlacementConfig> =
    getWaterfallPlacements("googleWaterfallPlacements")

/** GMA ad-unit id from the bundle; null when absent or blank. */
fun Bundle.getAdUnitId(): String? = getString("ad_unit_id")?.takeIf { it.isNotBlank() }
