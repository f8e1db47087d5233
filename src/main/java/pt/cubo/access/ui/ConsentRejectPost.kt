package pt.cubo.access.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import pt.cubo.access.device.DeviceSession

// Posts a refused consent for the current enrollment session; failures are captured in the Result.
fun consentRejectPost(session: DeviceSession, enrollSessionState: MutableState<String>) =
    runCatching {
        // Exceptions from the post become a failed Result instead of reaching the caller.
        session.post(
            "/api/v1/device/enrollment/consent",
            JSONObject().put("sessionId", enrollSessionState.value).put("granted", false),
            true
        )
    }
