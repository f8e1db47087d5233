package pt.cubo.access

import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.device.FingerprintResult
import pt.cubo.access.stubs.StandInFingerprintReader
import pt.cubo.access.ui.TabletOptions
import pt.cubo.access.ui.fingerEnrollText
import pt.cubo.access.ui.fingerStepCard
import pt.cubo.access.ui.fingerStepRead
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnrolTest {
    private val kiosk = KioskRule()
    @get:Rule val rules = kiosk.chain

    private fun enterCode(code: String) {
        kiosk.await("Cubo Demo")
        kiosk.tap("enroll_face")
        kiosk.await(t("enroll_code_title"))
        kiosk.ui.onNode(hasSetTextAction()).performTextInput(code)
        kiosk.tap("continue")
    }

    @Test fun enrolsAFaceThatThenPunches() {
        enterCode(kiosk.hub.issueEnrollmentCode("e1"))
        kiosk.await(t("face_consent"))
        kiosk.tap("accept")
        kiosk.frames(4) { c, i -> face(c, Color.rgb(200, 150, 110), Color.rgb(20, 20, 20), shift = i * 3) }
        kiosk.await(t("face_saved"), 30_000)
        assertEquals(listOf(true), kiosk.hub.consents.values.toList())
        assertEquals(3, kiosk.hub.faces("e1").size)
        kiosk.await(t("tap_register"), 20_000)
        kiosk.tap("tap_register")
        kiosk.tap("entry")
        kiosk.tap("face")
        kiosk.await("Ana Silva", 30_000)
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
    }

    @Test fun refusedConsentSavesNoFace() {
        enterCode(kiosk.hub.issueEnrollmentCode("e1"))
        kiosk.await(t("decline"))
        kiosk.tap("decline")
        kiosk.await(t("tap_register"))
        assertEquals(listOf(false), kiosk.hub.consents.values.toList())
        assertTrue(kiosk.hub.faces("e1").isEmpty())
    }

    @Test fun refusesABadCode() {
        enterCode("NOPE99")
        kiosk.await(t("bad_enroll_code"))
        assertTrue(kiosk.hub.consents.isEmpty())
    }

    @Test fun enrolsAFingerThatThenPunches() = runBlocking {
        kiosk.await("Cubo Demo")
        val session = DeviceSession(kiosk.ui.activity)
        val start = JSONObject().put("code", kiosk.hub.issueEnrollmentCode("e1"))
        val sessionId = session.post("/api/v1/device/enrollment/start", start, auth = true).getString("sessionId")
        val reader = StandInFingerprintReader()
        assertEquals(t("finger_timeout"), fingerEnrollText(reader, "e1", "Ana Silva", session, sessionId))
        reader.finger = "left-thumb"
        assertEquals(String.format(t("finger_saved"), "Ana Silva"), fingerEnrollText(reader, "e1", "Ana Silva", session, sessionId))
        assertEquals(listOf("e1"), kiosk.hub.fingerprints)
        val read = fingerStepRead(reader)
        val card = fingerStepCard(session, OfflineQueue(), read, "ENTRY", TabletOptions(), kiosk.ui.activity)!!
        assertEquals("Ana Silva" to t("entry_saved"), card.name to card.headline)
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
        reader.finger = "right-thumb"
        assertEquals(FingerprintResult.NoMatch, fingerStepRead(reader))
    }
}
