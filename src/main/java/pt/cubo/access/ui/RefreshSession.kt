/*
 * Heartbeats, then returns the config; anything thrown by either call yields null.
 */
package pt.cubo.access.ui

import org.json.JSONObject
import pt.cubo.access.device.DeviceSession

internal suspend fun refreshSession(session: DeviceSession): JSONObject? {
    return runCatching {
        session.heartbeat()
        session.config()
    }.getOrNull()
}
