package pt.cubo.access.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

/**
 * Runs one capture pass off the main thread and applies its outcome. A card is reported once;
 * while enrolling with guided poses left, the next pose is asked for; otherwise a retry hint is
 * shown and the retry (enrolment) or resume counter is bumped.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod")
internal suspend fun faceStepOutcome(
    enrollSession: String?,
    shots: MutableList<ByteArray>,
    onDone: (PunchCard) -> Unit,
    capture: CapturedFace,
    session: DeviceSession,
    tries: MutableIntState,
    queue: OfflineQueue,
    punchAction: String,
    options: TabletOptions,
    context: Context,
    step: MutableIntState,
    coach: MutableState<String>,
    busy: MutableState<Boolean>,
    retry: MutableIntState,
    resume: MutableIntState,
    finished: MutableState<Boolean>
) {
    // KioskAppFaceStepOutcome runs on Dispatchers.Default so the capture work never blocks the UI
    // thread; the state updates below run back on the caller's context.
    val card = withContext(
        Dispatchers.Default,
        KioskAppFaceStepOutcome(capture, enrollSession, shots, session, tries, queue, punchAction, options, context),
    )
    // With 3 shots and step 2, a missed card advances to step 3. At step 3 the next miss counts a
    // retry.
    if (card == null && enrollSession != null && shots.size > step.intValue) {
        // Guided poses are left: move on to the next one without counting a retry.
        coach.value = ""
        step.intValue++
        busy.value = false
    } else if (card == null) {
        coach.value = if (enrollSession != null) t("face_repeat") else ""
        // Enrolment misses bump retry; punch misses bump resume.
        if (enrollSession != null) retry.intValue++ else resume.intValue++
        busy.value = false
    } else if (!finished.value) {
        // Set before onDone so a later card from another pass is never reported twice. busy stays
        // set on this path.
        finished.value = true
        onDone(card)
    }
}
