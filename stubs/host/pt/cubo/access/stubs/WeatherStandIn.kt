// Stand-in for the Open-Meteo forecast service (`/v1/forecast`), on a loopback MockWebServer.
package pt.cubo.access.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** Answers the current conditions with the [temperature] and WMO weather [code] the run sets. */
class WeatherStandIn(@Volatile var temperature: Double, @Volatile var code: Int) : AutoCloseable {
    private val server = MockWebServer()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): WeatherStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val query = request.requestUrl
                if (query?.encodedPath != "/v1/forecast") return answer(404, JSONObject().put("reason", "not found"))
                // A missing or non-numeric place ("null" when the kiosk has none) is refused, as the service does.
                if (listOf("latitude", "longitude").any { query.queryParameter(it)?.toDoubleOrNull() == null }) {
                    return answer(400, JSONObject().put("error", true).put("reason", "latitude and longitude must be numbers"))
                }
                return answer(200, JSONObject().put("current", JSONObject().put("temperature_2m", temperature).put("weather_code", code)))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun close() = server.shutdown()

    private fun answer(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
}
