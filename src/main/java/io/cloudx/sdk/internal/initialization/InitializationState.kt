/*
 * The states an adapter's initialization can be in; only Failed carries its error.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError

internal sealed interface InitializationState {
    data object Initializing : InitializationState
    data object Initialized : InitializationState
    data class Failed(val error: CloudXError) : InitializationState
}
