/*
 * Robolectric tests of enrolment through a code typed on the kiosk, checked against what the
 * rule's hub records. Accepting face consent and showing camera frames stores faces, and the new
 * face then punches as e1. Declining records a false consent and no face. An unknown code shows
 * `bad_enroll_code` and records no consent.
 */
package pt.cubo.access

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnrolTest {
    /**
     * A new rule comes with each test instance. JUnit runs its `chain` around every test.
     */
    private val kiosk = KioskRule()
    @get:Rule val rules = kiosk.chain

    @Test fun enrolsAFaceThatThenPunches() {
        kiosk.enterCode(kiosk.hub.issueEnrollmentCode("e1"))
        kiosk.await(t("face_consent"))
        kiosk.tap("accept")
        // Four frames of the same face move 3 pixels each time, at offsets 0, 3, 6 and 9.
        kiosk.frames(4) { c, i -> face(c, Color.rgb(200, 150, 110), Color.rgb(20, 20, 20), shift = i * 3) }
        kiosk.await(t("face_saved"), 30_000)
        assertEquals(listOf(true), kiosk.hub.consents.values.toList())
        // Three stored faces come from these four frames.
        assertEquals(3, kiosk.hub.faces("e1").size)
        // The long waits cover the enrolment work and the return to the home screen.
        kiosk.await(t("tap_register"), 20_000)
        kiosk.tap("tap_register")
        kiosk.tap("entry")
        kiosk.tap("face")
        kiosk.await("Ana Silva", 30_000)
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
    }

    @Test fun refusedConsentSavesNoFace() {
        kiosk.enterCode(kiosk.hub.issueEnrollmentCode("e1"))
        kiosk.await(t("decline"))
        kiosk.tap("decline")
        kiosk.await(t("tap_register"))
        // Declining still records one consent entry, with the value false.
        assertEquals(listOf(false), kiosk.hub.consents.values.toList())
        assertTrue(kiosk.hub.faces("e1").isEmpty())
    }

    @Test fun refusesABadCode() {
        kiosk.enterCode("NOPE99")
        kiosk.await(t("bad_enroll_code"))
        assertTrue(kiosk.hub.consents.isEmpty())
    }
}
