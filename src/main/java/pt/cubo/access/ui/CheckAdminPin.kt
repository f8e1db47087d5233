/*
 * Checks the entered admin PIN against the session's salt and hash off the main thread. On a match
 * it leaves admin mode and releases the activity lock; otherwise it shows a localized error.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.MainActivity
import pt.cubo.access.core.verifyAdminPin
import pt.cubo.access.device.DeviceSession

internal suspend fun checkAdminPin(
    activity: MainActivity,
    session: DeviceSession,
    pin: MutableState<String>,
    admin: MutableState<Boolean>,
    pinError: MutableState<String>,
) {
    val ok = withContext(Dispatchers.Default) {
        verifyAdminPin(pin.value, session.pinSalt(), session.pinHash())
    }
    if (ok) {
        admin.value = false
        // The PIN is cleared only on success, so a failed entry stays visible beside the error.
        pin.value = ""
        activity.releaseLock()
        return
    }
    pinError.value = t("bad_pin")
}
