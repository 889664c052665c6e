/*
 * Describes one impression's revenue earned on another platform, made either with the data class
 * constructor or through builder(), which fixes the three required fields and leaves the optional
 * ones to the Builder. Each Builder setter swaps the held value for a copy with one field changed,
 * so setters chain in any order and a later call for the same field wins. Platforms compare by
 * name, so custom("AdMob") equals ADMOB.
 */
package io.cloudx.sdk

/** An impression's revenue reported by the publisher from another platform. */
data class CloudXRevenueData(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val adFormat: String,
    val currencyCode: String? = null,
    val precision: CloudXRevenuePrecision? = null,
    val networkName: String? = null,
    val adUnitId: String? = null,
    val thirdPartyAdPlacementId: String? = null,
    val creativeId: String? = null,
    val networkPlacement: String? = null,
    val countryCode: String? = null,
    val userSegment: String? = null,
) {
    /**
     * The internal constructor means code outside the module gets a Builder only from builder();
     * the held data is replaced on each setter, never changed in place.
     */
    class Builder internal constructor(private var data: CloudXRevenueData) {
        /**
         * Passing null clears a value set earlier, since copy takes the argument as given.
         */
        fun currencyCode(value: String?) = apply { data = data.copy(currencyCode = value) }
        fun precision(value: CloudXRevenuePrecision?) = apply { data = data.copy(precision = value) }
        fun networkName(value: String?) = apply { data = data.copy(networkName = value) }
        fun adUnitId(value: String?) = apply { data = data.copy(adUnitId = value) }
        fun thirdPartyAdPlacementId(value: String?) = apply { data = data.copy(thirdPartyAdPlacementId = value) }
        fun creativeId(value: String?) = apply { data = data.copy(creativeId = value) }
        fun networkPlacement(value: String?) = apply { data = data.copy(networkPlacement = value) }
        fun countryCode(value: String?) = apply { data = data.copy(countryCode = value) }
        fun userSegment(value: String?) = apply { data = data.copy(userSegment = value) }
        /**
         * Returns the value held now; a value built earlier keeps its fields when more setters
         * follow, because copy never alters it.
         */
        fun build(): CloudXRevenueData = data
    }

    companion object {
        /**
         * Every field but these three starts null.
         */
        fun builder(platform: CloudXRevenuePlatform, revenue: Double, adFormat: String): Builder =
            Builder(CloudXRevenueData(platform, revenue, adFormat))
    }
}

/** The platform that earned the revenue: a known one, or [custom] by name. */
data class CloudXRevenuePlatform(val name: String) {
    companion object {
        /**
         * Known platforms are plain instances, so equality is by name alone.
         */
        val ADMOB = CloudXRevenuePlatform("AdMob")
        val GAM = CloudXRevenuePlatform("GAM")
        val INMOBI = CloudXRevenuePlatform("InMobi")
        val TOPON = CloudXRevenuePlatform("TopOn")

        fun custom(name: String) = CloudXRevenuePlatform(name)
    }
}

enum class CloudXRevenuePrecision { UNDEFINED, ESTIMATED, PUBLISHER_DEFINED, EXACT }
