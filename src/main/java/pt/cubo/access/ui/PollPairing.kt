package pt.cubo.access.ui

import pt.cubo.access.device.DeviceSession

/** Polls whether the hub approved the pairing; false on any failure. */
internal suspend fun pollPairing(session: DeviceSession): Boolean =
    runCatching { session.poll() }.getOrDefault(false)
