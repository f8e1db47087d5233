package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.device.DeviceSession

// Sends the consent on IO. If it was saved, the keypad switches to ENTRY with the enrollment
// method (finger-enroll for finger enrollments, face otherwise); if not, the enrollment is reset
// and a failure message is shown.
suspend fun consentPostAction(
    session: DeviceSession, 
    enrollSessionState: MutableState<String>, 
    awaitConsentState: MutableState<Boolean>, 
    actionState: MutableState<String?>, 
    enrollKindState: MutableState<String>, 
    methodState: MutableState<String?>, 
    enrollingState: MutableState<Boolean>, 
    messageState: MutableState<String>
) {
    // kioskConsentSaved runs on IO, but the state writes below run back on the caller's context once
    // withContext returns.
    val granted = withContext(Dispatchers.IO) { kioskConsentSaved(session, enrollSessionState) }
    if (granted) {
        awaitConsentState.value = false
        actionState.value = "ENTRY"
        // Any kind other than "finger", including null, falls back to face.
        methodState.value = if (enrollKindState.value == "finger") "finger-enroll" else "face"
    } else {
        awaitConsentState.value = false
        enrollingState.value = false
        // The failed session id is cleared with enrollingState, so a new enrollment does not reuse
        // it.
        enrollSessionState.value = ""
        messageState.value = t("consent_fail")
    }
}
