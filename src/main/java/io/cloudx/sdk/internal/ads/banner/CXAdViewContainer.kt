package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** The view group that holds the banner on screen. */
internal class CXAdViewContainer(context: Context) : FrameLayout(context) {
    fun onAdd(view: View) = addView(view)

    fun onRemove(view: View) = removeView(view)
}
