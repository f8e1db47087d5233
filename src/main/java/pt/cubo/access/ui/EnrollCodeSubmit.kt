/*
 * Posts the trimmed code to the enrollment start endpoint on the IO dispatcher. When the reply
 * carries a non-blank sessionId, it fills the caller's state holders with that id, the employee's
 * display name and id, and the capture kind, then raises the consent flag. Otherwise it sets only
 * the message.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.device.FingerprintReader

/** Starts an enrollment session from the entered code, then asks for consent. */
internal suspend fun enrollCodeSubmit(
    reader: FingerprintReader?,
    session: DeviceSession,
    enrollCode: MutableState<String>,
    message: MutableState<String>,
    enrollSession: MutableState<String>,
    enrollEmployee: MutableState<String>,
    enrollEmployeeId: MutableState<String>,
    options: MutableState<TabletOptions>,
    enrollKind: MutableState<String>,
    awaitConsent: MutableState<Boolean>,
) {
    val start = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("code", enrollCode.value.trim())
            session.post("/api/v1/device/enrollment/start", body, true)
        }.getOrNull()
    }
    // A thrown request, a null reply or a reply without sessionId all end here as an empty id and
    // take the error branch.
    val id = start?.optString("sessionId").orEmpty()
    if (id.isBlank()) {
        message.value = t("bad_enroll_code")
    } else {
        enrollSession.value = id
        enrollEmployee.value = start?.optJSONObject("employee")?.optString("displayName").orEmpty()
        enrollEmployeeId.value = start?.optJSONObject("employee")?.optString("id").orEmpty()
        // Face when fingerprint is disabled or this unit has no reader.
        enrollKind.value = if (options.value.fingerprint && reader != null) "" else "face"
        awaitConsent.value = true
    }
}
