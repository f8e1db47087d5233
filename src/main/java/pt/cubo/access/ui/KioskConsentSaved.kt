package pt.cubo.access.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import pt.cubo.access.device.DeviceSession

/**
 * Records granted biometric consent on the hub for the current enrolment session.
 * Returns whether the request succeeded.
 */
internal suspend fun kioskConsentSaved(
    session: DeviceSession,
    enrollSessionState: MutableState<String>
): Boolean = runCatching {
    // Any exception, including from the post, yields false instead of propagating.
    val body = JSONObject()
        .put("sessionId", enrollSessionState.value)
        .put("granted", true)
    session.post("/api/v1/device/enrollment/consent", body, auth = true)
}.isSuccess
