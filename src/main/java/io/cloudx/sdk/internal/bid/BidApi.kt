package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/** Posts bid requests as JSON to the auction endpoint and parses the responses. */
internal class BidApi(
    private val context: Context,
    private val auctionEndpointUrl: String,
    private val bidResponseTimeoutMillis: Long,
    private val bidRequestMaxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
) {
    private val logger = CXLogger.forComponent("BidApi")

    /**
     * Each attempt may take bidResponseTimeoutMillis to connect and as long to read; a failed attempt (no
     * connection, a timeout, a status other than 200) is retried up to bidRequestMaxRetries times.
     */
    suspend fun requestBids(request: JSONObject): CXResult<BidResponse> = withIOContext {
        val override = bidResponseOverrideLoader.load()
        var error = CloudXErrorCode.NETWORK_ERROR.toCloudXError()
        for (attempt in 1..bidRequestMaxRetries + 1) {
            val body = override ?: try {
                post(request.toString())
            } catch (e: IOException) {
                error = CloudXErrorCode.NETWORK_ERROR.toCloudXError("Bid request attempt $attempt failed: $e", e)
                logger.w(error.message)
                eventTelemetryTracker.trackError(error.message, e.stackTraceToString())
                continue
            }
            return@withIOContext try {
                jsonToBidResponse(body).toSuccess()
            } catch (e: JSONException) {
                CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Bad bid response: ${e.message}", e).toFailure()
            }
        }
        error.toFailure()
    }

    private fun post(body: String): String {
        val connection = URL(auctionEndpointUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = bidResponseTimeoutMillis.toInt()
            connection.readTimeout = bidResponseTimeoutMillis.toInt()
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "CloudX-Android (${context.packageName})")
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}

/** A bid response to use in place of the endpoint's, or null for none. */
internal fun interface BidResponseOverrideLoader {
    fun load(): String?
}

internal object BidResponseOverrideLoaderFactory {
    /** A response saved as this file in the app's files folder answers every bid request (for trying a creative). */
    const val FILE_NAME = "cloudx_bid_response_override.json"

    fun create(context: Context) = BidResponseOverrideLoader {
        File(context.filesDir, FILE_NAME).takeIf { it.isFile }?.readText()
    }
}
