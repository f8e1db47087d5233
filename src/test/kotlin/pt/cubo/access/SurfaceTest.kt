package pt.cubo.access

import android.view.WindowManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurfaceTest {
    private val kiosk = KioskRule()
    @get:Rule val rules = kiosk.chain

    @Test fun keepsTheKioskInFrontAndDimsWhenNobodyIsThere() {
        kiosk.await(t("tap_register"))
        val activity = kiosk.ui.activity
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        println("insets visible=" + insets?.isVisible(WindowInsetsCompat.Type.systemBars()))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        val t0 = System.currentTimeMillis()
        kiosk.ui.mainClock.advanceTimeBy(31_000)
        kiosk.ui.waitForIdle()
        println("after advance brightness=" + activity.window.attributes.screenBrightness + " took " + (System.currentTimeMillis() - t0))
        kiosk.ui.waitUntil(40_000) { activity.window.attributes.screenBrightness == 0.12f }
        println("dimmed after " + (System.currentTimeMillis() - t0))
        kiosk.ui.onRoot().performTouchInput { click() }
        kiosk.ui.waitUntil { activity.window.attributes.screenBrightness < 0f }
    }
}
