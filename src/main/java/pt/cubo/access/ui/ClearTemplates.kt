package pt.cubo.access.ui

import android.app.Activity
import pt.cubo.access.device.TemplateVault

/** Clears the template vault on this device. */
internal suspend fun clearTemplates(activity: Activity): Result<Unit> = runCatching {
    // Exceptions from clearing are returned as a failed Result, not thrown.
    TemplateVault(activity).clear()
}
