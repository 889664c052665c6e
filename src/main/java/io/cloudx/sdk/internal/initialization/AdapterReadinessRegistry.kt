/*
 * Records each network's adapter initialization in a concurrent map. markStarted sets
 * Initializing, and markCompleted replaces it with Initialized or Failed. Readers get copies of
 * the map.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.ConcurrentHashMap

/** Each adapter's initialization state, from its start to its outcome. */
internal class AdapterReadinessRegistry {
    private val states = ConcurrentHashMap<AdNetwork, InitializationState>()

    val snapshot: Map<AdNetwork, InitializationState> get() = states.toMap()

    fun markStarted(network: AdNetwork) {
        states[network] = InitializationState.Initializing
    }

    fun markCompleted(network: AdNetwork, result: CXResult<Unit>) {
        // Any result that is not a failure counts as initialized.
        states[network] = if (result is CXResult.Failure) InitializationState.Failed(result.error) else InitializationState.Initialized
    }

    /**
     * Networks that are started but not yet completed, returned as a fresh set.
     */
    fun inProgress(): Set<AdNetwork> = states.filterValues { it == InitializationState.Initializing }.keys
}
