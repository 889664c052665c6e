/*
 * A two-case result: Success holds a value and Failure a CloudXError. Because Failure is typed
 * Nothing, it can stand for any CXResult<T>. toSuccess and toFailure wrap either case.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

internal sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /** The value of a [Success]; a [Failure] throws IllegalStateException. */
    fun requireSuccess(): T = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException(error.formattedMessage)
    }
}

internal fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

internal fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)
