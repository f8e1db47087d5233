package pt.cubo.access.ui

import pt.cubo.access.device.DeviceSession

/** Polls the session; false on any failure. */
internal suspend fun pollPassage(session: DeviceSession): Boolean =
    runCatching { session.poll() }.getOrDefault(false)
