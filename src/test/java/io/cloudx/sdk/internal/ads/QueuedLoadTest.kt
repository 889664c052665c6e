/*
 * Checks resolveQueuedLoad, which makes a load queued during SDK init wait for the init job before
 * choosing what to do. The fake init publishes its outcome and only completes its job after one
 * more yield, so a load acting on the state change alone would see initFinished false. The
 * outcomes have a priority: failed init beats an ad-unit error, a destroyed unit does nothing, an
 * ad-unit error beats loading, and a missing manager reports unavailable.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueuedLoadTest {

    /** Init publishes [outcome], then finishes its job; returns what the queued load did. */
    private fun queuedLoad(
        outcome: InitializationState,
        destroyed: Boolean = false,
        adUnitError: Boolean = false,
        manager: String? = "manager",
    ): String = runBlocking {
        val state = MutableStateFlow<InitializationState>(InitializationState.Initializing)
        var initFinished = false
        val initJob = launch {
            yield()
            state.value = outcome
            yield()
            initFinished = true
        }
        // Stays "nothing" if none of the callbacks runs.
        var result = "nothing"
        resolveQueuedLoad(
            initState = state,
            initJob = initJob,
            managerProvider = { manager },
            adUnitErrorProvider = { if (adUnitError) CloudXErrorCode.INTERNAL_ERROR.toCloudXError("bad ad unit") else null },
            isDestroyed = { destroyed },
            onLoad = { result = "load $it after init finished=$initFinished" },
            onLoadFailed = { result = "failed ${it.formattedMessage}" },
            onManagerUnavailable = { result = "unavailable" },
            logger = CXLogger.forComponent("QueuedLoadTest"),
        )
        result
    }

    @Test
    fun aQueuedLoadWaitsForInitThenLoads() {
        assertEquals("load manager after init finished=true", queuedLoad(InitializationState.Initialized))
    }

    @Test
    fun theOutcomesComeInTheirOrder() {
        val failedInit = InitializationState.Failed(CloudXErrorCode.INTERNAL_ERROR.toCloudXError())
        // A failed init reports NOT_INITIALIZED instead of the init's own INTERNAL_ERROR, and
        // ignores the ad-unit error.
        assertEquals("failed NOT_INITIALIZED: SDK is not initialized", queuedLoad(failedInit, adUnitError = true))
        // A destroyed unit calls nothing, even with an ad-unit error present.
        assertEquals("nothing", queuedLoad(InitializationState.Initialized, destroyed = true, adUnitError = true))
        assertEquals("failed INTERNAL_ERROR: bad ad unit", queuedLoad(InitializationState.Initialized, adUnitError = true))
        assertEquals("unavailable", queuedLoad(InitializationState.Initialized, manager = null))
    }
}
