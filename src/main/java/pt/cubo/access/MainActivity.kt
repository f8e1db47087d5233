package pt.cubo.access

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import pt.cubo.access.ui.KioskApp

/**
 * Holds the tablet's fullscreen KIOSK. Pinning/lock-task is best-effort and
 * reinforced (hiding the status bar, disabling the keyguard) ONLY while we are
 * the device owner. Kiosk surface:
 *   - lock-task + status-bar hide when we are the device owner;
 *   - an in-app update calls [allowInstaller]/[returnFromInstaller] to briefly
 *     release lock-task (see AppUpdater);
 *   - a TECHNICIAN unlock ([releaseLock]) brings the real status bar back, exits
 *     lock-task and drops to the home screen, then [engageLock] re-pins it with
 *     the fullscreen app on top.
 */
class MainActivity : FragmentActivity() {

    companion object {
        /**
         * Boolean extra key. UpdateStatusReceiver sets it to true so that onNewIntent calls
         * returnFromInstaller.
         */
        const val RELOCK = "picardo.relock"
    }

    private var allowLeave = false                 // true while the kiosk is deliberately released
    // Built in onCreate: the activity has no base context yet while its fields are initialised.
    private lateinit var admin: ComponentName
    private var screenLock: PowerManager.WakeLock? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent reflects this latest launch.
        setIntent(intent)
        // Relaunched after a failed install: re-pin the kiosk.
        if (intent.getBooleanExtra(RELOCK, false)) returnFromInstaller()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        admin = ComponentName(this, AdminReceiver::class.java)

        // ---- Always-on kiosk surface ----
        // Keep the UI edge-to-edge; we show/hide the system bars explicitly below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The app MUST stay on: show over the lockscreen and wake the screen
        // instead of letting it time out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        holdScreen()

        // No back gesture/button exits the kiosk — ALWAYS swallow it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* swallow */ }
        })

        // Whenever window insets are (re)applied, re-assert the fullscreen
        // immersive contract: as soon as the bars can show, they're hidden again.
        window.decorView.setOnApplyWindowInsetsListener { v, insets ->
            if (!allowLeave) hideBars()
            // The insets still go through the view's default handling, so layout receives them.
            v.onApplyWindowInsets(insets)
        }

        setContent { KioskApp(this) }
    }

    override fun onResume() {
        super.onResume()
        // Re-assert the pinned kiosk whenever we come back to the foreground.
        engageLock()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus means we hold the foreground again: re-assert pinning +
        // hidden bars right away.
        if (hasFocus) engageLock()
    }

    // User pressed Home/Recents → try to stay in front while kiosked. Only
    // relaunch while the kiosk is genuinely pinned: relaunching during a
    // non-pinned state would pull the tablet back into the kiosk UI the user
    // is trying to leave.
    override fun onUserLeaveHint() {
        if (allowLeave) return
        val am = getSystemService(ActivityManager::class.java)
        // If ActivityManager is unavailable, the check is skipped and the relaunch still happens.
        if (am != null && am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) return
        val i = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try { startActivity(i) } catch (_: Throwable) {}
    }

    /**
     * Pin the kiosk (lock-task) and hide the bars. Called on normal operation
     * AND again after any in-app update so the kiosk survives an install.
     * The device-owner powers are only applied when we are the device owner.
     */
    fun engageLock() {
        // Nothing is pinned while a release is in progress. returnFromInstaller and onRestart
        // clear the flag before the kiosk is re-pinned.
        if (allowLeave) return
        holdScreen()
        hideBars()
        val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
        if (dpm.isDeviceOwnerApp(packageName)) {
            // This package must be on the lock-task list before startLockTask runs below.
            // Otherwise startLockTask only enters user-confirmed screen pinning, not full
            // lock-task.
            try { dpm.setLockTaskPackages(admin, arrayOf(packageName)) } catch (_: Throwable) {}
            // Restrict lock-task to this package with no system features, and strip
            // the status bar + keyguard. All of these are device-OWNER powers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try { dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE) } catch (_: Throwable) {}
            }
            try { dpm.setStatusBarDisabled(admin, true) } catch (_: Throwable) {}
            try { dpm.setKeyguardDisabled(admin, true) } catch (_: Throwable) {}
        }
        val am = getSystemService(ActivityManager::class.java)
        // Only starts lock-task when none is active, so repeated onResume and focus calls don't
        // restart it.
        if (am != null && am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            try { startLockTask() } catch (_: Throwable) {}
        }
        // Re-acquire the screen-on hold every time engageLock() runs:
        // keep the wakelock held + FLAG_KEEP_SCREEN_ON set.
        holdScreen()
    }

    /**
     * Keep the display ON: set keep-screen-on/turn-screen-on on the window and the
     * decor view, and hold a screen wake lock that wakes the display when acquired.
     */
    @Suppress("DEPRECATION")
    private fun holdScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.decorView.keepScreenOn = true
        val pm = getSystemService(PowerManager::class.java) ?: return
        // The wake lock is created once and reused. With reference counting off, a single
        // release() frees it no matter how many times holdScreen has acquired it.
        val wl = screenLock ?: pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE,
            "picardo:screen").also { it.setReferenceCounted(false); screenLock = it }
        // Acquired without a timeout. It stays held until releaseLock or onDestroy releases it.
        if (!wl.isHeld) wl.acquire()
    }

    private fun hideBars() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Screen brightness policy: the screen stays on either way — `dimmed = true` ⇒
     * low brightness (still on), `false` ⇒ restore system brightness. The
     * keep-screen-on flag stays set.
     */
    fun setDimmed(dimmed: Boolean) {
        holdScreen()   // the tablet stays on either way — only brightness changes
        val lp = window.attributes
        // 0.12f is 12% of full brightness. BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
        // system setting.
        lp.screenBrightness = if (dimmed) 0.12f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        window.attributes = lp
    }

    // ---- Update + technician-support hooks ----

    fun allowInstaller() {
        // Set first so the insets listener, onUserLeaveHint and engageLock stop pulling the kiosk
        // back while the installer is in front.
        allowLeave = true
        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (dpm != null && dpm.isDeviceOwnerApp(packageName)) {
            try {
                // The installer packages are allowed into lock-task so their confirmation screen
                // can run. The list goes back to this package alone on the next engageLock.
                dpm.setLockTaskPackages(admin, arrayOf(
                    packageName,
                    "com.android.packageinstaller",
                    "com.google.android.packageinstaller",
                    "com.samsung.android.packageinstaller",
                ))
            } catch (_: Throwable) {}
        }
        // Failures are ignored. allowLeave stays true until returnFromInstaller or onRestart
        // clears it.
        try { stopLockTask() } catch (_: Throwable) {}
    }

    fun returnFromInstaller() {
        allowLeave = false
        engageLock()
    }

    /**
     * TECHNICIAN unlock: release the kiosk so the tablet is usable as a normal
     * Android tablet — stop holding the screen on, bring the real status bar back,
     * exit lock-task — then drop the technician to HOME (or Settings if no other
     * home app exists) and move this task to the back. If that launch fails the
     * kiosk is re-engaged instead.
     */
    fun releaseLock() {
        // Set before the bars are shown so the insets listener does not hide them again.
        allowLeave = true
        // Stop holding the screen on so the OS sleep policy applies again.
        window.decorView.keepScreenOn = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // screenLock is not cleared, so the next holdScreen re-acquires this same instance.
        screenLock?.let { if (it.isHeld) it.release() }

        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (dpm != null && dpm.isDeviceOwnerApp(packageName)) {
            // Bring the status bar back; the keyguard stays disabled.
            try { dpm.setStatusBarDisabled(admin, false) } catch (_: Throwable) {}
        }
        try { stopLockTask() } catch (_: Throwable) {}
        // Show the navigation+status bars.
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        // Drop the user to HOME so the technician sees the tablet as a normal device.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Pick the first HOME activity that isn't ours, so we don't land back in the kiosk.
        val pm = packageManager
        val candidates = pm.queryIntentActivities(home, 0)
        // If the only HOME activity is this package, target is null and Settings is opened
        // instead.
        val target = candidates.firstOrNull { it.activityInfo.packageName != packageName }
            ?.activityInfo
        val launch = if (target != null) Intent(home).setClassName(target.packageName, target.name)
                     else Intent(Settings.ACTION_SETTINGS)
        val launched = try {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: Throwable) { false }
        // If the launch failed, re-engage the kiosk so the surface does not stay
        // released with nothing else on screen.
        if (!launched) {
            allowLeave = false
            engageLock()
            return
        }
        @Suppress("DEPRECATION")
        moveTaskToBack(true)
    }

    // Coming back from the background ends any release window; onResume then
    // re-pins the kiosk.
    override fun onRestart() {
        // Cleared here so the engageLock in the following onResume is not skipped by its
        // allowLeave guard.
        allowLeave = false
        super.onRestart()
    }

    override fun onDestroy() {
        screenLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }
}
