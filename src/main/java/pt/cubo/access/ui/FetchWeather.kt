package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Current conditions from Open-Meteo as a short "place, forecast, temperature" line; empty on failure. */
internal suspend fun fetchWeather(options: MutableState<TabletOptions>): String = runCatching {
    // The `cubo.weather` setting points the forecast at another server (tests, local runs).
    val url = "${System.getProperty("cubo.weather") ?: "https://api.open-meteo.com"}/v1/forecast?latitude=${options.value.latitude}" +
        "&longitude=${options.value.longitude}&current=temperature_2m,weather_code"
    // Any HTTP, parse or missing-"current" error falls through to the empty-string default.
    val body = Request.Builder().url(url).build().let { OkHttpClient().newCall(it).execute().use { r -> r.body?.string().orEmpty() } }
    val current = JSONObject(body).getJSONObject("current")
    val forecast = weatherLabel(current.optInt("weather_code"))
    // Truncates toward zero: 18.7 gives "18°" and -0.5 gives "0°".
    val temp = "${current.optDouble("temperature_2m").toInt()}°"
    // Blank parts are dropped, so an unset place leaves no leading separator.
    listOf(options.value.place, forecast, temp).filter { it.isNotBlank() }.joinToString("  ")
}.getOrDefault("")
