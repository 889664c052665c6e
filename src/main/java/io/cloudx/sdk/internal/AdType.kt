/*
 * Internal ad types and their one-to-one mapping to public CloudXAdFormat values; the exhaustive
 * when makes every new type need a format.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat

internal enum class AdType { Banner, Interstitial, Rewarded, AppOpen, Native }

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.Banner -> CloudXAdFormat.BANNER
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.AppOpen -> CloudXAdFormat.APP_OPEN
    AdType.Native -> CloudXAdFormat.NATIVE
}
