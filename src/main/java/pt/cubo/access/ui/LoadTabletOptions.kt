/*
 * Fetches the device configuration, stores the device id and the admin-PIN hash and salt on the
 * session, then builds TabletOptions with a default for each absent key. Any exception yields
 * null, but the session values may already have been written by then.
 */
package pt.cubo.access.ui

import pt.cubo.access.device.DeviceSession

// ── Remote configuration & branding ───────────────────────────────────────────

/** Decodes a configuration response into [TabletOptions], or null on any failure. */
internal suspend fun loadTabletOptions(session: DeviceSession): TabletOptions? = runCatching {
    val cfg = session.config()
    // The server names the device.
    session.rememberDevice(cfg.optJSONObject("device")?.optString("id").orEmpty())
    // Remember the admin-PIN hash and salt.
    val kiosk = cfg.optJSONObject("kiosk")
    session.rememberPin(
        kiosk?.optString("adminPinHash").orEmpty(),
        kiosk?.optString("adminPinSalt").orEmpty(),
    )
    // Without a methods object, face stays on and QR, PIN and fingerprint stay off; a methods
    // object of {"qr":true} alone turns QR on while face stays on.
    val methods = cfg.optJSONObject("methods")
    // Arguments are positional, so their order must follow the TabletOptions constructor. Latitude
    // and longitude are null when kiosk is absent or the key is missing or JSON null.
    TabletOptions(
        cfg.optString("timezone", "Europe/Lisbon"),
        cfg.optString("organizationName", "Acme Entry"),
        cfg.optJSONObject("device")?.optString("gate").orEmpty().ifBlank { "BOTH" },
        cfg.optDouble("facialThreshold", 0.78),
        cfg.optDouble("matchMargin", 0.08),
        methods?.optBoolean("face", true) ?: true,
        methods?.optBoolean("qr", false) ?: false,
        methods?.optBoolean("pin", false) ?: false,
        methods?.optBoolean("fingerprint", false) ?: false,
        kiosk?.optBoolean("sound", true) ?: true,
        kiosk?.optBoolean("passageWatch", true) ?: true,
        kiosk?.optBoolean("weather", false) ?: false,
        kiosk?.optString("placeName").orEmpty(),
        if (kiosk != null && !kiosk.isNull("latitude")) kiosk.optDouble("latitude") else null,
        if (kiosk != null && !kiosk.isNull("longitude")) kiosk.optDouble("longitude") else null,
        themeOf(cfg),
        cfg.optString("appVersion"),
    )
}.getOrNull()
