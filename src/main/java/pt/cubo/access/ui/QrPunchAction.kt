package pt.cubo.access.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

// Looks up the scanned QR value and, if a worker is found, stores the punch; both run on IO.
// An unknown code only shows a message. A clean online punch quiets passages for 90 seconds.
suspend fun qrPunchAction(
    session: DeviceSession,
    value: String,
    messageState: MutableState<String>,
    optionsState: MutableState<TabletOptions>,
    queue: OfflineQueue,
    activity: Activity,
    actionState: MutableState<String?>,
    methodState: MutableState<String?>,
    cardState: MutableState<PunchCard?>,
    offlineState: MutableState<Boolean>,
) {
    val found = withContext(Dispatchers.IO) { qrLookup(session, value) }
    // Null covers both an unknown code and a failed lookup, since qrLookup swallows exceptions.
    if (found == null) {
        messageState.value = t("code_unknown")
        if (optionsState.value.sound) playPunchSound(false)
        return
    }
    val card = withContext(Dispatchers.IO) {
        qrStore(session, queue, found, activity, actionState, methodState, optionsState)
    }
    cardState.value = card
    offlineState.value = card.offline
    // 90_000 is 90 seconds in milliseconds. Passages stay active after warnings or queued offline
    // punches.
    if (!card.warning && !card.offline) session.quietPassages(90_000)
    // The success sound uses the same condition as quieting, so warnings and offline punches sound
    // as failures.
    if (optionsState.value.sound) playPunchSound(!card.warning && !card.offline)
}
