/*
 * Checks self-update from the hub: version 1.9.0 is published before MainActivity starts, and the
 * kiosk downloads it and opens an install session for its own package. One test follows a failed
 * commit to a relaunch carrying RELOCK; the other opens the installer's confirm screen and checks
 * that leaving the activity then starts nothing.
 */
package pt.cubo.access

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    private val kiosk = KioskRule {
        // AppUpdater.active is shared state, so clearing it keeps an earlier test's updater out of
        // the status checks.
        AppUpdater.active = null
        publishApp("1.9.0", ByteArray(300_000) { it.toByte() })
    }
    @get:Rule val rules = kiosk.chain

    // Robolectric reports a commit to its status receiver without a status, which the receiver takes as a failure.
    private fun committed() {
        // Idling the main looper on each check lets the status receiver run, so the phase can
        // reach failed.
        kiosk.ui.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            AppUpdater.active?.status?.value?.phase == "failed"
        }
        // 100% after the version shows the whole download finished before the commit.
        kiosk.await("1.9.0 100%")
        assertEquals("pt.cubo.access", kiosk.ui.activity.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test fun installsTheHubsVersionAndRelocksWhenItFails() {
        committed()
        val relaunch = shadowOf(kiosk.ui.activity.application).nextStartedActivity
        assertTrue(relaunch.getBooleanExtra(MainActivity.RELOCK, false))
    }

    @Test fun opensTheInstallersConfirmScreenWithTheKioskReleased() {
        committed()
        val activity = kiosk.ui.activity
        shadowOf(activity.application).clearNextStartedActivities()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends STATUS_PENDING_USER_ACTION with the confirm intent straight to the receiver, on
        // the UI thread.
        kiosk.ui.runOnUiThread {
            UpdateStatusReceiver().onReceive(activity, Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
        }
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertEquals("confirm", AppUpdater.active!!.status.value.phase)
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        kiosk.ui.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
