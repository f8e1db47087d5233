package pt.cubo.access

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.mutableStateOf
import pt.cubo.access.device.DeviceSession

/**
 * In-app update: when the hub names another version than the one installed, downloads its APK
 * into a PackageInstaller session whose status goes to UpdateStatusReceiver. [status] is what the
 * home screen shows while an update runs.
 */
class AppUpdater(private val activity: MainActivity, private val session: DeviceSession) {

    companion object {
        /** The updater whose install is under way; UpdateStatusReceiver reports to it. */
        @Volatile var active: AppUpdater? = null
    }

    val status = mutableStateOf(UpdateStatus())

    /** Blocking: run off the main thread. Does nothing while an update is already under way. */
    @Synchronized
    fun update(version: String) {
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        if (version.isBlank() || version == installed || status.value.phase in setOf("download", "install", "confirm")) return
        active = this
        status.value = UpdateStatus("download", 0, version)
        runCatching {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(activity.packageName)
            val id = installer.createSession(params)
            installer.openSession(id).use { install ->
                install.openWrite("update.apk", 0, -1).use { out ->
                    session.download("/api/v1/device/app", out) { status.value = UpdateStatus("download", it, version) }
                    install.fsync(out)
                }
                status.value = UpdateStatus("install", 100, version)
                val done = PendingIntent.getBroadcast(
                    activity, id, Intent(activity, UpdateStatusReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                install.commit(done.intentSender)
            }
        }.onFailure { status.value = UpdateStatus("failed", 0, it.message.orEmpty()) }
    }

    /** The installer needs the user: release the kiosk and open its confirm screen. */
    fun onInstallNeedsUser(confirm: Intent) {
        status.value = status.value.copy(phase = "confirm")
        activity.allowInstaller()
        activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The install failed: record it and pin the kiosk again. */
    fun onInstallFailed() {
        status.value = status.value.copy(phase = "failed")
        activity.returnFromInstaller()
    }
}
