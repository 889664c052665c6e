package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject

/** One bid of an auction response; [payload] is its JSON as received. */
internal class Bid(
    val id: String,
    /** CPM in USD. */
    val price: Double,
    val networkNameRaw: String,
    val adNetwork: AdNetwork,
    val adm: String,
    val creativeType: CreativeType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val adomain: List<String>,
    val playerConfig: String?,
    val adapterExtras: Bundle,
    val payload: String,
    val arbiterPayload: String?,
)

internal class BidResponse(val bids: List<Bid>, val payload: String, val arbiterPayload: String?)

/** A ranked bid of one auction, with what its wrapper and trackers need. */
internal class BidContext(
    val adUnitId: String,
    val adType: AdType,
    val auctionId: String,
    val bid: Bid,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
) {
    /** Revenue of one impression in USD. */
    val revenue: Double get() = bid.price / 1000
    val bidPayload: String get() = bid.payload
}

private val logger = CXLogger.forComponent("BidResponse")

/**
 * Parses an auction response: {"bids": [{"id", "price", "network", "adm", "creativeType", "creativeId",
 * "networkPlacement", "adomain", "playerConfig", "adapterExtras", "arbiter"}], "arbiter"}. A bid that can't be
 * served (no id, price or adm, an unknown network, a CloudX bid without a creativeType) is left out with a
 * warning; a bad document throws JSONException.
 */
internal fun jsonToBidResponse(json: String): BidResponse {
    val root = JSONObject(json)
    val bids = root.optJSONArray("bids")
    return BidResponse(
        bids = (0 until (bids?.length() ?: 0)).mapNotNull { i -> bids?.optJSONObject(i)?.let(::jsonToBid) },
        payload = json,
        arbiterPayload = root.optJSONObject("arbiter")?.toString(),
    )
}

private fun jsonToBid(obj: JSONObject): Bid? = runCatching {
    val networkName = obj.getString("network")
    val network = requireNotNull(AdNetwork.fromNetworkName(networkName)) { "unknown network $networkName" }
    val creativeType = obj.optString("creativeType").takeIf { it.isNotEmpty() }?.let { CreativeType.valueOf(it.uppercase()) }
    require(network != AdNetwork.CloudX || creativeType != null) { "CloudX bid without a creativeType" }
    val extras = obj.optJSONObject("adapterExtras")
    val adomain = obj.optJSONArray("adomain")
    Bid(
        id = obj.getString("id"),
        price = obj.getDouble("price"),
        networkNameRaw = networkName,
        adNetwork = network,
        adm = obj.getString("adm"),
        creativeType = creativeType,
        creativeId = obj.optString("creativeId").takeIf { it.isNotEmpty() },
        networkPlacement = obj.optString("networkPlacement").takeIf { it.isNotEmpty() },
        adomain = (0 until (adomain?.length() ?: 0)).map { adomain!!.getString(it) },
        playerConfig = obj.optJSONObject("playerConfig")?.toString(),
        adapterExtras = Bundle().apply { extras?.keys()?.forEach { putString(it, extras.getString(it)) } },
        payload = obj.toString(),
        arbiterPayload = obj.optJSONObject("arbiter")?.toString(),
    )
}.getOrElse {
    logger.w("Skipping bid ${obj.optString("id")}: ${it.message}")
    null
}
