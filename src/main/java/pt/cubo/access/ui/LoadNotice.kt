/*
 * Reads notice text from the session config on the IO dispatcher and publishes it to the state.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.device.DeviceSession

internal suspend fun loadNotice(session: DeviceSession, notice: MutableState<String>) {
    val text = withContext(Dispatchers.IO) {
        // Any exception falls back to the localized unavailable text.
        runCatching {
            noticeCopy(session.config())
        }.getOrDefault(t("notice_unavailable"))
    }
    notice.value = text
}
