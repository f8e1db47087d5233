package pt.cubo.access.ui

import pt.cubo.access.device.DeviceSession

// Identifies the worker for a scanned QR value; null when the lookup fails.
suspend fun qrLookup(session: DeviceSession, value: String): Pair<String, String>? =
    runCatching { identify(session, "qr", value) }.getOrNull()
