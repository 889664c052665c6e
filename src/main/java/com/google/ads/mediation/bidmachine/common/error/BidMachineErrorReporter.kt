/*
 * Turns BidMachine errors into mediation AdErrors through AdErrorMapper and logs each message as a
 * warning under the given tag. It then delivers the error either to a load callback's onFailure or
 * to an optional listener.
 */
package com.google.ads.mediation.bidmachine.common.error

import android.util.Log
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import io.bidmachine.utils.BMError

class BidMachineErrorReporter(private val tag: String) {

    private fun notifyLoadFailure(e: BMError, callback: MediationAdLoadCallback<*, *>) {
        val adError = AdErrorMapper.toAdError(e)
        Log.w(tag, adError.message)
        callback.onFailure(adError)
    }

    fun reportExpired(adLoadCallback: MediationAdLoadCallback<*, *>) {
        // No error is passed in here, so the fixed BMError.Expired value is mapped in its place.
        notifyLoadFailure(BMError.Expired, adLoadCallback)
    }

    fun reportError(bmError: BMError, adLoadCallback: MediationAdLoadCallback<*, *>) {
        notifyLoadFailure(bmError, adLoadCallback)
    }

    // Logs the mapped error and hands it to the optional listener.
    fun reportErrorWithListener(bmError: BMError, onError: ((com.google.android.gms.ads.AdError) -> Unit)?) {
        val error = AdErrorMapper.toAdError(bmError)
        Log.w(tag, error.message)
        // With a null listener the error is only logged.
        onError?.invoke(error)
    }
}
