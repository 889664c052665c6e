package io.cloudx.sdk

/** An SDK failure: its [code], a readable [message] and, where one was caught, its [cause]. */
class CloudXError(
    val code: CloudXErrorCode,
    val message: String = code.description,
    val cause: Throwable? = null,
) {
    val formattedMessage: String
        get() = "${code.name}: $message"

    override fun toString(): String = formattedMessage
}

enum class CloudXErrorCode(internal val description: String) {
    NOT_INITIALIZED("SDK is not initialized"),
    INTERNAL_ERROR("Internal error"),
    ADAPTER_AD_NOT_READY("Ad is not ready"),
    ADAPTER_INTERNAL_ERROR("Adapter internal error"),
    NO_FILL("No fill"),
    NETWORK_ERROR("Network error"),
    ADAPTER_LOAD_TIMEOUT("Adapter load timed out"),
    ADAPTER_SHOW_TIMEOUT("Show not confirmed in time"),
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message ?: description, cause)

/** An unexpected exception, reported as [CloudXErrorCode.INTERNAL_ERROR]. */
fun Throwable.toCloudXError(): CloudXError =
    CloudXError(CloudXErrorCode.INTERNAL_ERROR, message ?: javaClass.simpleName, this)
