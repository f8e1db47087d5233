/*
 * Checks how the kiosk holds the tablet: the window keeps the screen on and shows system bars only
 * by swipe, Back does not finish it, the screen dims after idle time and wakes on a touch or a
 * face, only the admin PIN releases it, and with passageWatch on a face seen without a punch is
 * reported to the hub.
 */
package pt.cubo.access

import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurfaceTest {
    private val kiosk = KioskRule {
        setAdminPin("24681357")
        config.getJSONObject("kiosk").put("passageWatch", true)
    }
    @get:Rule val rules = kiosk.chain

    /**
     * Kotlin's infix and binds tighter than !=, so this masks FLAG_KEEP_SCREEN_ON before the
     * comparison.
     */
    private fun screenHeld() = kiosk.ui.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * A negative value means the window follows the system brightness; the tests expect 0.12 while
     * dimmed.
     */
    private fun brightness() = kiosk.ui.activity.window.attributes.screenBrightness

    @Test fun holdsTheScreenAndDimsWhileNobodyIsInFront() {
        kiosk.await(t("tap_register"))
        val activity = kiosk.ui.activity
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
        assertTrue(screenHeld())
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // 31 seconds on the compose clock brings the dim; waitForIdle lets it reach the window
        // before the brightness is polled.
        kiosk.ui.mainClock.advanceTimeBy(31_000)
        kiosk.ui.waitForIdle()
        kiosk.ui.waitUntil { brightness() == 0.12f }
        kiosk.ui.onRoot().performTouchInput { click() }
        kiosk.ui.waitUntil { brightness() < 0f }
        kiosk.tap("back")
        kiosk.ui.mainClock.advanceTimeBy(31_000)
        kiosk.ui.waitForIdle()
        kiosk.ui.waitUntil { brightness() == 0.12f }
        // The second wake comes from the camera: two frames with a drawn face must restore the
        // default brightness without any touch.
        kiosk.frames(2) { c, _ -> face(c, Color.rgb(230, 180, 140), Color.BLACK) }
        kiosk.ui.waitUntil { brightness() < 0f }
    }

    @Test fun releasesTheKioskOnlyForTheAdminPin() {
        kiosk.await("Cubo Demo")
        kiosk.tap("admin")
        kiosk.await(t("admin_only"))
        kiosk.ui.onNode(hasSetTextAction()).performTextInput("11112222")
        kiosk.tap("confirm")
        kiosk.await(t("bad_pin"))
        assertTrue(screenHeld())
        kiosk.ui.onNode(hasSetTextAction()).performTextReplacement("24681357")
        kiosk.tap("confirm")
        kiosk.ui.waitUntil(10_000) { !screenHeld() }
        // Releasing must start either a home intent or the settings screen, and must pause passage
        // reports.
        val home = shadowOf(kiosk.ui.activity).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME) || home.action == Settings.ACTION_SETTINGS)
        val session = DeviceSession(kiosk.ui.activity)
        assertTrue(session.passagesPaused())
        // Resuming the activity must take the kiosk back and end the pause.
        kiosk.ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        kiosk.ui.waitUntil { !session.passagesPaused() }
    }

    @Test fun reportsAPassageWithoutPunchUnlessPaused() {
        kiosk.await("Cubo Demo")
        // Shifting the face one pixel per frame gives movement; with no punch this is saved as a
        // passage and sent as one alert.
        kiosk.frames(3) { c, i -> face(c, Color.rgb(230, 180, 140), Color.BLACK, shift = i) }
        kiosk.await(t("passage_saved"))
        assertEquals(1, kiosk.hub.alerts.size)
        kiosk.frames(0)
        kiosk.tap("back")
        kiosk.punchNumber("1001")
        kiosk.await(t("entry_saved"))
        kiosk.frames(3) { c, i -> face(c, Color.rgb(230, 180, 140), Color.BLACK, shift = i) }
        kiosk.await(t("tap_register"))
        // After a punch the same face raises nothing: ten seconds on, there is no passage screen
        // and still only one alert.
        kiosk.ui.mainClock.advanceTimeBy(10_000)
        kiosk.ui.waitForIdle()
        assertFalse(kiosk.shows(t("passage_title")))
        assertEquals(1, kiosk.hub.alerts.size)
    }
}
