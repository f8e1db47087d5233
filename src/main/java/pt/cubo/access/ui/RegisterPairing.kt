/*
 * Registers pairing; anything thrown becomes a failed Result, not propagated.
 */
package pt.cubo.access.ui

import pt.cubo.access.device.DeviceSession

internal suspend fun pairDevice(session: DeviceSession): Result<Unit> =
    runCatching { session.registerPairing() }
