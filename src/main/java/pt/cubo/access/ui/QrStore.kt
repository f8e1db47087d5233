/*
 * Turns a worker found by QR lookup into a stored punch: the id and name are split, the current
 * action, method and options are read from UI state, and storePunch returns the PunchCard.
 */
package pt.cubo.access.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

// Stores a punch for the identified worker with the selected action and method.
suspend fun qrStore(
    session: DeviceSession, 
    queue: OfflineQueue, 
    found: Pair<String, String>, 
    activity: Activity, 
    actionState: MutableState<String?>, 
    methodState: MutableState<String?>, 
    optionsState: MutableState<TabletOptions>
): PunchCard {
    val (employeeId, name) = found
    // Action and method must already be selected, since a null in either throws here.
    val action = actionState.value!!
    val method = methodState.value!!
    val options = optionsState.value
    return storePunch(session, queue, employeeId, name, action, method, options, activity, null)
}
