// Stand-in for the CloudX auction endpoint: a bid server on localhost answering from the demand it is started with.
package io.cloudx.sdk.internal.bid

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each bid request posted to [url] with one bid per [Demand] of the request's ad unit, bid ids made
 * from the request's auction id; an ad unit without demand gets no bids. Close it to stop.
 */
internal class AuctionEndpoint(private val demand: Map<String, List<Demand>>) : Closeable {

    /** A buyer on an ad unit: its network (as bids name it), CPM in USD, creative and its adapter's extras. */
    data class Demand(
        val network: String,
        val price: Double,
        val adm: String,
        val creativeType: String? = "HTML",
        val adapterExtras: Map<String, String> = emptyMap(),
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/auction") { exchange -> exchange.use(::answer) }
        start()
    }

    val url = "http://localhost:${server.address.port}/auction"

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val auctionId = request.getString("id")
        val bids = JSONArray()
        demand[request.getString("adUnitId")].orEmpty().forEachIndexed { i, d ->
            bids.put(
                JSONObject().put("id", "$auctionId-$i").put("price", d.price).put("network", d.network)
                    .put("adm", d.adm).putOpt("creativeType", d.creativeType).put("creativeId", "creative-$i")
                    .put("adapterExtras", JSONObject(d.adapterExtras))
            )
        }
        val body = JSONObject().put("id", auctionId).put("bids", bids).toString().toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
