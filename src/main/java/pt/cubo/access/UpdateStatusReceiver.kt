/*
 * Handles the broadcast for this app's own reinstall and the package-installer session results. A
 * package-replaced broadcast reopens MainActivity so it re-pins lock-task. Otherwise the installer
 * status decides whether AppUpdater.active gets a user-confirmation intent, is told of failure, or
 * is left alone.
 */
package pt.cubo.access

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Package replaced → we just reinstalled ourselves; launch through the
        // kiosk activity so it pins lock-task again.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val launch = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(launch) } catch (_: Throwable) {}
            return
        }
        // A missing status extra defaults to failure, so an unexpected broadcast takes the failure
        // path and re-locks.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // The typed getter exists from Android 13; older releases use the deprecated
                    // untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // With no confirmation intent the user cannot approve, so this counts as a
                // failure.
                if (confirm != null) AppUpdater.active?.onInstallNeedsUser(confirm)
                else AppUpdater.active?.onInstallFailed()
            }
            PackageInstaller.STATUS_SUCCESS -> { /* our process is replaced; MY_PACKAGE_REPLACED relaunches */ }
            else -> {
                AppUpdater.active?.onInstallFailed()
                // Bring the kiosk back on a failure and ask it to re-lock.
                val launch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.RELOCK, true)
                // If MainActivity is already running, onNewIntent sees RELOCK and calls
                // returnFromInstaller.
                try { context.startActivity(launch) } catch (_: Throwable) {}
            }
        }
    }
}
