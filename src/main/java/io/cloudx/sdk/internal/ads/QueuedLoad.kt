package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until initialization leaves [InitializationState.Initializing], then handles outcome:
 * - not [InitializationState.Initialized] -> logs and calls [onLoadFailed] with [CloudXErrorCode.NOT_INITIALIZED];
 * - [Job.join] on [initJob] (completes when init job finishes);
 * - after join, if [isDestroyed] -> no load and no error path;
 * - else [adUnitErrorProvider] non-null -> [onLoadFailed];
 * - else [managerProvider] non-null -> [onLoad], else [onManagerUnavailable].
 */
internal suspend fun <M> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initJob: Job,
    managerProvider: () -> M?,
    adUnitErrorProvider: () -> CloudXError?,
    isDestroyed: () -> Boolean,
    onLoad: (M) -> Unit,
    onLoadFailed: (CloudXError) -> Unit,
    onManagerUnavailable: () -> Unit,
    logger: CloudXLogger,
) {
    // Returns at once if the state is already past Initializing; otherwise suspends until it
    // changes.
    val initResult = initState.first { it !is InitializationState.Initializing }

    if (initResult !is InitializationState.Initialized) {
        val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        onLoadFailed(error)
        return
    }

    // Waits for the init job itself, so work it does after publishing Initialized finishes first.
    initJob.join()

    // Destroyed while waiting: drop the load without invoking any callback.
    if (isDestroyed()) return

    // An ad unit error takes precedence over an available manager.
    adUnitErrorProvider()?.let {
        onLoadFailed(it)
        return
    }

    val manager = managerProvider()
    if (manager != null) {
        onLoad(manager)
    } else {
        onManagerUnavailable()
    }
}
