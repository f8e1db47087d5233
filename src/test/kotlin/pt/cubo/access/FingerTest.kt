/*
 * A Robolectric test of fingerprint enrolment and punching, with fingerprint turned on in the
 * config's methods. The system property `cubo.finger` sets which finger is read. One finger is
 * enrolled for e1, a different finger is refused with `finger_nomatch`, and the enrolled finger
 * then punches an entry.
 */
package pt.cubo.access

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
class FingerTest {
    /**
     * Without this flag, the "fingerprint" choice would not be offered.
     */
    private val kiosk = KioskRule { config.getJSONObject("methods").put("fingerprint", true) }
    @get:Rule val rules = kiosk.chain

    @Test fun enrolsAFingerThatThenPunches() {
        kiosk.enterCode(kiosk.hub.issueEnrollmentCode("e1"))
        kiosk.await(t("what_enroll"))
        kiosk.tap("fingerprint")
        kiosk.await(t("finger_consent"))
        kiosk.tap("accept")
        kiosk.await(t("finger_again"))
        // The property is set only after the `finger_again` prompt appears.
        System.setProperty("cubo.finger", "left-thumb")
        kiosk.await(String.format(t("finger_saved"), "Ana Silva"))
        assertEquals(listOf("e1"), kiosk.hub.fingerprints)
        kiosk.await(t("tap_register"), 20_000)
        kiosk.tap("tap_register")
        kiosk.tap("entry")
        kiosk.tap("fingerprint")
        // The wrong finger must fail first. Only after that is the enrolled one given, and exactly
        // one punch is expected.
        System.setProperty("cubo.finger", "right-thumb")
        kiosk.await(t("finger_nomatch"))
        System.setProperty("cubo.finger", "left-thumb")
        kiosk.await(t("entry_saved"))
        assertTrue(kiosk.shows("Ana Silva"))
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
    }
}
