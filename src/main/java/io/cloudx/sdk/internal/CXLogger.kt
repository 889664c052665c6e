package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/** Loggers whose lines name the component, and the ad unit where there is one. */
internal object CXLogger {
    fun forComponent(component: String): CloudXLogger = CloudXLogger(component)

    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = CloudXLogger("$component[$adUnitId]")
}
