package pt.cubo.access.ui

import android.content.Context

import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.device.FingerprintResult

/** Stores an identified match as a finger punch and returns the card. */
@Suppress("LongParameterList")
internal suspend fun fingerStepCard(
    session: DeviceSession,
    queue: OfflineQueue,
    read: FingerprintResult.Match,
    action: String,
    options: TabletOptions,
    context: Context
): PunchCard? {
    return storePunch(
        session, queue, read.employeeId, read.displayName, action,
        "finger", options, context, null
    )
}
