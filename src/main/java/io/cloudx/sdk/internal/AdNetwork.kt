package io.cloudx.sdk.internal

/** The networks bids come from; [networkName] is how a bid names it, the enum name how adapter classes are named. */
internal enum class AdNetwork(val networkName: String) {
    CloudX("cloudx"),
    GoogleWaterfall("googlewaterfall"),
    GoogleAdManager("googleadmanager");

    companion object {
        /** Case-insensitive; null for a network this SDK knows nothing of. */
        fun fromNetworkName(name: String): AdNetwork? =
            entries.firstOrNull { it.networkName.equals(name, ignoreCase = true) }
    }
}
