package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/** What a fullscreen waterfall adapter reports; [FullscreenServeHelper] calls it for load and impression. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}
