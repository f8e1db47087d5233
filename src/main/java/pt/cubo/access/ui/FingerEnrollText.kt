package pt.cubo.access.ui

import org.json.JSONObject

import pt.cubo.access.device.DeviceSession
import pt.cubo.access.device.FingerprintReader
import pt.cubo.access.device.FingerprintResult

/**
 * Enrols a finger on the reader, then reports the enrolment to the hub. Returns the message to show.
 */
internal suspend fun fingerEnrollText(
    reader: FingerprintReader,
    employeeId: String,
    name: String,
    session: DeviceSession,
    sessionId: String
): String {
    // The reader waits up to 30 s. A reader exception becomes a Failed result with the no-reader
    // text.
    val result = runCatching { reader.enroll(employeeId, name, 30_000L) }
        .getOrElse { FingerprintResult.Failed(t("finger_no_reader")) }
    return when (result) {
        is FingerprintResult.Enrolled -> runCatching {
            // Report the finished fingerprint enrolment for this session to the hub.
            val body = JSONObject().put("sessionId", sessionId)
            // If this post throws, the text comes from serverMessage, falling back to the
            // local-only message.
            session.post("/api/v1/device/enrollment/fingerprint", body, auth = true)
            String.format(t("finger_saved"), name)
        }.getOrElse { serverMessage(it, t("finger_local_only")) }
        is FingerprintResult.Failed -> result.message
        is FingerprintResult.Timeout -> t("finger_timeout")
        else -> t("finger_fail")
    }
}
