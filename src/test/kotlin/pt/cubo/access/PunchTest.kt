/*
 * Punches by employee number through the home screen and checks both the screen and the punches
 * the hub recorded; KioskRule pairs the kiosk and adds e1 with number 1001, and this rule adds e2
 * with number 2002.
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
class PunchTest {
    private val kiosk = KioskRule { addEmployee("e2", "Rui Costa", number = "2002", shiftStart = "00:00") }
    @get:Rule val rules = kiosk.chain

    @Test fun punchesByNumber() {
        kiosk.punchNumber("2002")
        kiosk.await(t("entry_saved"))
        assertTrue(kiosk.shows("Rui Costa"))
        val punch = kiosk.hub.punches.single()
        assertEquals("e2" to "ENTRY", punch.getString("employeeId") to punch.getString("action"))
        assertEquals("stored", punch.getString("status"))
        // optInt gives 0 when lateMinutes is absent, so the late text is checked only for a
        // positive value.
        if (punch.optInt("lateMinutes") > 0) assertTrue(kiosk.shows(String.format(t("late_by"), punch.getInt("lateMinutes"))))
        // No tap follows, so the kiosk must return home by itself within 20 seconds.
        kiosk.await(t("tap_register"), 20_000)
    }

    @Test fun refusesAnUnknownNumber() {
        kiosk.punchNumber("9999")
        kiosk.await(t("code_unknown"))
        assertTrue(kiosk.hub.punches.isEmpty())
    }

    @Test fun keepsPunchesWhileTheHubIsDownAndSendsThemLater() {
        kiosk.await("Cubo Demo")
        // With punchesDown the hub refuses punches; the pending count must then survive an
        // activity recreate, and after the second recreate the queued punch reaches the hub
        // exactly once.
        kiosk.hub.punchesDown = true
        kiosk.punchNumber("1001")
        kiosk.await(t("sync_later"))
        kiosk.await(String.format(t("pending_sync"), 1), 20_000)
        kiosk.ui.activityRule.scenario.recreate()
        kiosk.await(String.format(t("pending_sync"), 1))
        kiosk.hub.punchesDown = false
        kiosk.ui.activityRule.scenario.recreate()
        kiosk.ui.waitUntil(15_000) { kiosk.hub.punches.size == 1 }
        kiosk.ui.waitUntil { !kiosk.shows(String.format(t("pending_sync"), 1)) }
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
    }
}
