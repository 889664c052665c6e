package io.cloudx.sdk

import android.util.Log

/** Writes SDK lines to logcat under the "CloudX" tag, each prefixed with the part it comes from. */
class CloudXLogger internal constructor(private val source: String) {

    fun d(message: String) {
        Log.d(TAG, "$source: $message")
    }

    fun i(message: String) {
        Log.i(TAG, "$source: $message")
    }

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, "$source: $message", throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, "$source: $message", throwable)
    }

    private companion object {
        const val TAG = "CloudX"
    }
}
