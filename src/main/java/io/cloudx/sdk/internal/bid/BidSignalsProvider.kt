/*
 * Builds the device and app JSON for bid requests afresh on each call. It uses Build fields, the
 * display size in pixels, the default locale's language and the package name.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject

/** The device and app signals a bid request carries. */
internal class BidSignalsProvider(context: Context) {
    /**
     * Only the application context is kept, so holding it does not keep an Activity alive.
     */
    private val appContext = context.applicationContext

    fun signals(): JSONObject {
        val display = appContext.resources.displayMetrics
        val device = JSONObject()
            .put("make", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("os", "android")
            .put("osv", Build.VERSION.RELEASE)
            .put("w", display.widthPixels)
            .put("h", display.heightPixels)
            .put("language", Locale.getDefault().language)
        return JSONObject().put("device", device).put("app", JSONObject().put("bundle", appContext.packageName))
    }
}
