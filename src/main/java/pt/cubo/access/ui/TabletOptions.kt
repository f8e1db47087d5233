/*
 * Groups a tablet's settings into one immutable value whose generated equals and copy let callers
 * compare configurations or change single fields.
 */
package pt.cubo.access.ui

/**
 * Every parameter has a default, so TabletOptions() alone builds an instance; latitude, longitude
 * and theme are the only nullable fields, and each starts as null.
 */
data class TabletOptions(
    val timezone: String = "Europe/Lisbon",
    val organization: String = "Example Company",
    val gate: String = "BOTH",
    val facialThreshold: Double = 0.78,
    val matchMargin: Double = 0.08,
    val face: Boolean = true,
    val qr: Boolean = false,
    val pin: Boolean = false,
    val fingerprint: Boolean = false,
    val sound: Boolean = true,
    val passageWatch: Boolean = true,
    val weather: Boolean = false,
    val place: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val theme: String? = null,
    val appVersion: String = "",
)
