/*
 * Checks that BidApi retries a request that times out. A local HttpServer on a free loopback port
 * holds the first request for two seconds and answers every later one at once with three bids.
 * With one retry, the call succeeds well before the held reply arrives and keeps only the bid
 * BidApi accepts. With no retries, it fails with NETWORK_ERROR.
 */
package io.cloudx.sdk.internal.bid

import com.sun.net.httpserver.HttpServer
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidApiTest {
    private val events = EventTelemetryTracker()
    /**
     * Counted atomically because handlers run on pool threads.
     */
    private val requests = AtomicInteger()

    /** Answers every request after the first, which it holds for two seconds. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets the retry be served while the first handler is still asleep.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            exchange.use {
                if (requests.incrementAndGet() == 1) Thread.sleep(2_000)
                val body = """{"id":"a1","bids":[{"id":"b1","price":1.5,"network":"googlewaterfall","adm":"x","adapterExtras":{"ad_unit_id":"ca/1"}},
                    {"id":"b2","price":2,"network":"elsewhere","adm":"x"},{"id":"b3","price":2,"network":"cloudx","adm":"<p/>"}]}""".toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        start()
    }

    private fun requestBids(retries: Int) = runBlocking {
        // 300 bounds each attempt, far below the two-second hold, so the first attempt times out.
        BidApi(RuntimeEnvironment.getApplication(), "http://localhost:${server.address.port}/", 300, retries, events) { null }
            .requestBids(JSONObject().put("id", "a1"))
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun anAttemptThatTimesOutIsRetried() {
        val start = System.currentTimeMillis()
        val response = requestBids(retries = 1).requireSuccess()

        // Staying under 1_500 ms shows the retry did not wait for the held first reply.
        assertTrue(System.currentTimeMillis() - start < 1_500)
        assertEquals(2, requests.get())
        // One error event, for the attempt that timed out.
        assertEquals(1, events.events.count { it.name == "error" })
        // The unknown network and the CloudX bid without a creativeType are left out.
        assertEquals(listOf("b1"), response.bids.map { it.id })
        // The adapterExtras object from the JSON can be read by key.
        assertEquals("ca/1", response.bids[0].adapterExtras.getString("ad_unit_id"))
    }

    @Test
    fun withoutRetriesATimeoutFails() {
        val result = requestBids(retries = 0)

        assertEquals(CloudXErrorCode.NETWORK_ERROR, (result as CXResult.Failure).error.code)
        // A single request, so nothing was retried.
        assertEquals(1, requests.get())
    }
}
