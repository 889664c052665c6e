package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/** An adapter's versions; null where its BuildConfig does not state one. */
internal data class AdapterMetadata(
    val adapterVersion: String?,
    val networkSdkVersion: String?,
    val minimumSdkVersion: String?,
    val adapterApiVersion: String?,
)

/** Reads an adapter's versions from its build's `io.cloudx.adapter.<networkName>.BuildConfig`. */
internal class AdapterMetadataResolver private constructor() {

    /** Null when the network's adapter has no BuildConfig. */
    fun metadataFor(network: AdNetwork): AdapterMetadata? {
        val fields = try {
            Class.forName("io.cloudx.adapter.${network.networkName}.BuildConfig").fields
        } catch (e: ClassNotFoundException) {
            return null
        }
        fun value(matches: (String) -> Boolean) = fields.firstOrNull { matches(it.name) }?.get(null)?.toString()
        return AdapterMetadata(
            adapterVersion = value { it == "ADAPTER_VERSION_NAME" },
            // The network's own SDK version, e.g. MOLOCO_SDK_VERSION_NAME.
            networkSdkVersion = value { it.endsWith("_SDK_VERSION_NAME") && it != "MINIMUM_SDK_VERSION_NAME" },
            minimumSdkVersion = value { it == "MINIMUM_SDK_VERSION_NAME" },
            // The SDK API level the adapter was built against, as a version code.
            adapterApiVersion = value { it == "MINIMUM_SDK_VERSION_CODE" },
        )
    }

    companion object {
        private val instance = AdapterMetadataResolver()

        fun getInstance() = instance
    }
}
