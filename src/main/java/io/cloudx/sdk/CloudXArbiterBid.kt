/*
 * Models the bids the arbiter weighs: an ad loaded by CloudX, or a price reported by another
 * platform. Each platform has its own data class holding the fields that platform reports. The
 * companion mirrors each constructor as a factory typed as the base class. The precision enum
 * gives Custom bids a fixed set of values, parsed from a name by its of function.
 */
package io.cloudx.sdk

/** A bid that competes in the arbiter: CloudX's own loaded ad, or another platform's price. */
sealed class CloudXArbiterBid {
    /**
     * Has no price field of its own; the wrapped ad carries revenuePerImpressionUSD.
     */
    data class CloudX(val ad: CloudXAd) : CloudXArbiterBid()

    /**
     * Precision here is a free string, unlike the CloudXArbiterPrecision of Custom.
     */
    data class LevelPlay(
        val networkName: String,
        val revenuePerImpressionUSD: Double,
        val precision: String,
        val extras: Map<String, String>,
    ) : CloudXArbiterBid()

    /**
     * partnerName may be null, and there is no network name.
     */
    data class PubMatic(
        val revenuePerImpressionUSD: Double,
        val partnerName: String?,
        val extras: Map<String, String>,
    ) : CloudXArbiterBid()

    data class Custom(
        val platformName: String,
        val networkName: String,
        val revenuePerImpressionUSD: Double,
        val precision: CloudXArbiterPrecision,
        val extras: Map<String, String>,
    ) : CloudXArbiterBid()

    /** Google bids; without a manual revenue the price is the one Google reports. */
    data class AdMob(
        val adUnitId: String,
        val networkName: String,
        val manualRevenuePerImpressionUSD: Double?,
        val extras: Map<String, String>,
    ) : CloudXArbiterBid()

    /**
     * Has the same fields as AdMob but is a distinct type, so a when over the bid can tell the two
     * apart.
     */
    data class Gam(
        val adUnitId: String,
        val networkName: String,
        val manualRevenuePerImpressionUSD: Double?,
        val extras: Map<String, String>,
    ) : CloudXArbiterBid()

    /**
     * Each factory only calls its data class's constructor; the declared return type is the sealed
     * base class.
     */
    companion object {
        fun cloudX(ad: CloudXAd): CloudXArbiterBid = CloudX(ad)

        fun levelPlay(networkName: String, revenuePerImpressionUSD: Double, precision: String, extras: Map<String, String>): CloudXArbiterBid =
            LevelPlay(networkName, revenuePerImpressionUSD, precision, extras)

        fun pubmatic(revenuePerImpressionUSD: Double, partnerName: String?, extras: Map<String, String>): CloudXArbiterBid =
            PubMatic(revenuePerImpressionUSD, partnerName, extras)

        fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String>,
        ): CloudXArbiterBid = Custom(platformName, networkName, revenuePerImpressionUSD, precision, extras)

        fun adMob(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>): CloudXArbiterBid =
            AdMob(adUnitId, networkName, manualRevenuePerImpressionUSD, extras)

        fun gam(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>): CloudXArbiterBid =
            Gam(adUnitId, networkName, manualRevenuePerImpressionUSD, extras)
    }
}

enum class CloudXArbiterPrecision {
    EXACT, ESTIMATED, PUBLISHER_DEFINED, UNDEFINED;

    /**
     * For example, of("Estimated") gives ESTIMATED, while of("bid") throws.
     */
    companion object {
        /** Case-insensitive; an unknown name throws IllegalArgumentException. */
        fun of(value: String): CloudXArbiterPrecision =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("unknown precision: $value")
    }
}
