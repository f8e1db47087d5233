/*
 * Runs the first-run pairing flow with an unpaired kiosk: the code on screen must be the hub's
 * only pending code, and after the hub approves it the home screen appears and the code is gone.
 */
package pt.cubo.access

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingTest {
    private val kiosk = KioskRule(paired = false)
    @get:Rule val rules = kiosk.chain

    @Test fun showsTheCodeUntilThePanelApprovesIt() {
        kiosk.await(t("pair_ok"))
        val code = kiosk.hub.pendingCodes().single()
        assert(kiosk.shows(t("pair_title")) && kiosk.shows(code))
        assert(kiosk.hub.approve(code))
        kiosk.await(t("tap_register"))
        assertEquals(false, kiosk.shows(code))
    }
}
