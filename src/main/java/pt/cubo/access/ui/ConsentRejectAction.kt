/*
 * Handles a refused enrollment consent. The refusal is posted on IO, then the consent prompt,
 * enrollment flags, session id, code, action and method are cleared on the caller's context.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.device.DeviceSession

// Posts the refusal on IO, then resets the enrollment state whatever the outcome.
suspend fun consentRejectAction(
    session: DeviceSession, 
    enrollSessionState: MutableState<String>, 
    awaitConsentState: MutableState<Boolean>, 
    enrollingState: MutableState<Boolean>, 
    enrollCodeState: MutableState<String>, 
    actionState: MutableState<String?>, 
    methodState: MutableState<String?>
) {
    // consentRejectPost wraps the post in runCatching and its Result is discarded, so a failed
    // request still lets every reset below run.
    withContext(Dispatchers.IO) { consentRejectPost(session, enrollSessionState) }
    awaitConsentState.value = false
    enrollingState.value = false
    enrollSessionState.value = ""
    enrollCodeState.value = ""
    actionState.value = null
    methodState.value = null
}
