package com.google.ads.mediation.bidmachine.common.error

import com.google.android.gms.ads.AdError
import io.bidmachine.utils.BMError

/** Maps a BidMachine error onto the Google AdError that the mediation callbacks take. */
object AdErrorMapper {

    const val ERROR_DOMAIN = "io.bidmachine"

    fun toAdError(e: BMError): AdError = AdError(e.code, e.message, ERROR_DOMAIN)
}
