/*
 * The fullscreen adapter wrapper contract, typed to app-open adapter events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

internal interface AppOpenAdapterWrapper : FullscreenAdapterWrapper<AppOpenAdapterWrapperEvent>
