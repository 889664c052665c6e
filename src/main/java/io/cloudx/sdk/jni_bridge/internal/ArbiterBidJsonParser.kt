/*
 * Turns a JSON array of bid descriptions into CloudXArbiterBid objects by sending each entry to a
 * reader chosen by its platform field. A document that is not an array yields an empty list. A
 * non-object entry or an unknown platform is skipped with a warning. A missing or mistyped
 * required field drops only that bid. Shared helpers map format names to CloudXAdFormat and
 * flatten nested objects into the string maps used for ad values and extras.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser for arbiter bid lists.
 *
 * A structurally broken *entry* is dropped with a log, whereas an
 * unparseable top-level document returns an empty list.
 */
internal object ArbiterBidJsonParser {

    private val logger = CXLogger.forComponent("ArbiterBidJsonParser")

    /**
     * Surviving bids keep their array order, e.g. [{"platform":"gam","adUnitId":"u1"}, 7,
     * {"platform":"x"}] yields one GAM bid, and index 1 and the unknown platform are logged and
     * skipped.
     */
    internal fun parse(json: String): List<CloudXArbiterBid> = runCatching {
        val array = JSONArray(json)
        buildList<CloudXArbiterBid> {
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i)
                if (entry == null) {
                    logger.w("arbiter: skipping non-object entry at index $i")
                    continue
                }
                val bid = parseBid(entry) ?: continue
                add(bid)
            }
        }
    }.getOrElse { throwable ->
        logger.w("arbiter: failed to parse top-level JSON: ${throwable.message}")
        emptyList()
    }

    private fun parseBid(obj: JSONObject): CloudXArbiterBid? {
        val platformRaw = obj.optString("platform")
        // A missing platform becomes an empty string and falls into the unknown branch;
        // uppercase() ignores the device locale, so "levelplay" and "LevelPlay" both match
        // LEVELPLAY.
        val platform = platformRaw.uppercase()

        return when (platform) {
            "CLOUDX" -> parseCloudXBid(obj)
            "LEVELPLAY" -> parseLevelPlayBid(obj)
            "CUSTOM" -> parseCustomBid(obj)
            "ADMOB" -> parseAdMobBid(obj)
            "GAM" -> parseGamBid(obj)
            "PUBMATIC" -> parsePubMaticBid(obj)
            else -> {
                // Unknown platform values are skipped, not thrown.
                logger.w("arbiter: skipping bid with unknown platform: $platform")
                null
            }
        }
    }

    /**
     * All fields are read before the CloudXAd is built, so a getString or getDouble failure, or an
     * unknown adFormat raised through error(), throws inside runCatching and drops the bid instead
     * of producing a partial ad.
     */
    private fun parseCloudXBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adFormatRaw = obj.getString("adFormat")
        val format = parseAdFormat(adFormatRaw) ?: error("unknown adFormat: $adFormatRaw")
        val unitId = obj.getString("adUnitId")
        // Absent or empty optional names are stored as null, not as empty strings.
        val placementName = obj.optString("placement").takeIf { it.isNotEmpty() }
        val network = obj.getString("networkName")
        val networkPlacementName = obj.optString("networkPlacement").takeIf { it.isNotEmpty() }
        val revenue = obj.getDouble("revenue")
        val values = parseStringMap(obj, "adValues")
        CloudXArbiterBid.cloudX(
            object : CloudXAd {
                override val adFormat: CloudXAdFormat = format
                override val adUnitId: String = unitId
                override val placement: String? = placementName
                override val networkName: String = network
                override val networkPlacement: String? = networkPlacementName
                override val revenuePerImpressionUSD: Double = revenue
                override val adValues: Map<String, String> = values
            }
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed CLOUDX bid: ${throwable.message}")
        null
    }

    /**
     * Unlike the custom reader, precision is passed on as the raw string, and revenue comes from
     * the "revenue" key.
     */
    private fun parseLevelPlayBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.levelPlay(
            networkName = obj.getString("networkName"),
            revenuePerImpressionUSD = obj.getDouble("revenue"),
            precision = obj.getString("precision"),
            extras = parseExtras(obj),
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed LEVELPLAY bid: ${throwable.message}")
        null
    }

    /**
     * PubMatic revenue is read from the "price" key; partnerName is optional and becomes null when
     * it is empty.
     */
    private fun parsePubMaticBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.pubmatic(
            revenuePerImpressionUSD = obj.getDouble("price"),
            partnerName = obj.optString("partnerName").takeIf { it.isNotEmpty() },
            extras = parseExtras(obj),
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed PUBMATIC bid: ${throwable.message}")
        null
    }

    private fun parseCustomBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val platformName = obj.getString("platformName")
        // An all-whitespace platformName passes getString, so it is rejected here; any exception
        // from CloudXArbiterPrecision.of also lands in runCatching and drops the bid.
        require(platformName.isNotBlank()) { "blank platformName" }
        CloudXArbiterBid.custom(
            platformName = platformName,
            networkName = obj.optString("networkName"),
            revenuePerImpressionUSD = obj.getDouble("revenuePerImpressionUSD"),
            precision = CloudXArbiterPrecision.of(obj.getString("precision")),
            extras = parseExtras(obj),
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed CUSTOM bid: ${throwable.message}")
        null
    }

    private fun parseAdMobBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adUnitId = obj.getString("adUnitId")
        // A missing or null manual revenue key gives null, but a value that is not a number makes
        // getDouble throw and drops the bid; a blank networkName defaults to "admob".
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        CloudXArbiterBid.adMob(
            adUnitId = adUnitId,
            networkName = obj.optString("networkName").ifBlank { "admob" },
            manualRevenuePerImpressionUSD = if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD"),
            extras = parseExtras(obj),
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed ADMOB bid: ${throwable.message}")
        null
    }

    private fun parseGamBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adUnitId = obj.getString("adUnitId")
        // Same rules as the AdMob reader, with "gam" as the default network name.
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        CloudXArbiterBid.gam(
            adUnitId = adUnitId,
            networkName = obj.optString("networkName").ifBlank { "gam" },
            manualRevenuePerImpressionUSD = if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD"),
            extras = parseExtras(obj),
        )
    }.getOrElse { throwable ->
        logger.w("arbiter: skipping malformed GAM bid: ${throwable.message}")
        null
    }

    /**
     * Case-insensitive match against the enum names, e.g. "app_open" gives APP_OPEN; anything else
     * returns null so the caller can reject it.
     */
    private fun parseAdFormat(name: String): CloudXAdFormat? = when (name.uppercase()) {
        CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
        CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
        CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
        CloudXAdFormat.APP_OPEN.name -> CloudXAdFormat.APP_OPEN
        CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
        CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
        else -> null
    }

    private fun parseExtras(obj: JSONObject): Map<String, String> =
        parseStringMap(obj, "extras")

    /**
     * Keeps only entries with a non-blank key and a non-blank value; a missing or non-object field
     * gives an empty map, e.g. {"a":1,"b":"","c":null} becomes {a=1}.
     */
    private fun parseStringMap(obj: JSONObject, fieldName: String): Map<String, String> {
        val mapObj = obj.optJSONObject(fieldName) ?: return emptyMap()
        return buildMap {
            val iter = mapObj.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                if (key.isBlank()) continue
                // Explicit nulls are skipped before optString, which would otherwise read them as
                // text.
                if (mapObj.isNull(key)) continue
                // optString returns "" on missing, so non-blank value implies present + non-empty.
                val valueStr = mapObj.optString(key)
                if (valueStr.isBlank()) continue
                put(key, valueStr)
            }
        }
    }
}
