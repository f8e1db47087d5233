/*
 * Turns an entered code into a punch. The code is resolved to an identity on the IO dispatcher,
 * then stored with the selected action and method. The returned card and offline flag are
 * published to UI state.
 */
package pt.cubo.access.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

internal suspend fun processPunch(
    session: DeviceSession,
    codeEntry: MutableState<String>,
    message: MutableState<String>,
    options: MutableState<TabletOptions>,
    queue: OfflineQueue,
    activity: Activity,
    action: MutableState<String?>,
    method: MutableState<String?>,
    card: MutableState<PunchCard?>,
    offline: MutableState<Boolean>,
) {
    val identity = withContext(Dispatchers.IO) {
        // An exception from identify is treated the same as an unknown code.
        runCatching { identify(session, "pin", codeEntry.value) }.getOrNull()
    }
    // Cleared before the null check, so the entry resets for both known and unknown codes.
    codeEntry.value = ""
    if (identity == null) {
        message.value = t("code_unknown")
        if (options.value.sound) playPunchSound(false)
        return
    }

    val result = withContext(Dispatchers.IO) {
        storePunch(
            session,
            queue,
            identity.first,
            identity.second,
            action.value!!,
            method.value!!,
            options.value,
            activity,
            null,
        )
    }
    card.value = result
    offline.value = result.offline
    // Passages are quieted for 90000 ms only after a warning-free online punch, the same condition
    // that picks the success sound.
    if (!result.warning && !result.offline) session.quietPassages(90000L)
    if (options.value.sound) playPunchSound(!result.warning && !result.offline)
}
