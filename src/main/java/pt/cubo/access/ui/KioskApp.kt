/*
 * Runs the whole tablet kiosk as one Compose screen driven by remembered state values. While
 * unpaired, it shows a pairing code and polls until the hub accepts the device. Once paired, it
 * refreshes its session, options, weather, offline queue and app update every minute. A `when`
 * picks one screen by priority: card, enrolment steps, the chosen punch method, then method choice
 * and action choice. Admin, notice, language and missed-passage sheets are drawn on top. A
 * one-second ticker keeps the clock current and dims the screen after a quiet spell on the home
 * screen.
 */
package pt.cubo.access.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.cubo.access.AppUpdater
import pt.cubo.access.MainActivity
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.device.FingerVault
import pt.cubo.access.device.FingerprintReaders
import pt.cubo.access.device.FingerprintResult

/** Seconds on the home screen with nobody in front before the screen dims. */
private const val DIM_AFTER_S = 30

/** How long a punch card stays before the kiosk goes back home. */
private const val CARD_MS = 6_000L

/** The whole kiosk: pairing, options, the home screen and every punch and enrolment flow. */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun KioskApp(activity: MainActivity) {
    // remember keeps this to a single call for the composition's lifetime, made before any of the
    // t() lookups below.
    remember { installAppLang(activity) }
    val scope = rememberCoroutineScope()
    val session = remember { DeviceSession(activity) }
    // The queue starts from whatever savedDrafts returns, so the pending count below is right from
    // the first frame.
    val queue = remember { OfflineQueue().apply { restore(savedDrafts(activity)) } }
    // May be null; every fingerprint branch and the fingerprint method button check reader != null
    // before using it.
    val reader = remember { FingerprintReaders.open(activity) }
    val updater = remember { AppUpdater(activity, session) }
    val pass = remember { PassState() }

    // Seeds the pairing LaunchedEffect key; flipping it to true restarts that effect into the
    // refresh loop.
    val paired = remember { mutableStateOf(session.paired) }
    val pairCode = remember { mutableStateOf("") }
    val pairStatus = remember { mutableStateOf("") }
    val options = remember { mutableStateOf(TabletOptions()) }
    val offline = remember { mutableStateOf(false) }
    val pending = remember { mutableIntStateOf(queue.size()) }
    val weather = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val choosing = remember { mutableStateOf(false) }
    val action = remember { mutableStateOf<String?>(null) }
    val method = remember { mutableStateOf<String?>(null) }
    val card = remember { mutableStateOf<PunchCard?>(null) }
    val codeEntry = remember { mutableStateOf("") }
    val enrolling = remember { mutableStateOf(false) }
    val enrollCode = remember { mutableStateOf("") }
    val enrollSession = remember { mutableStateOf("") }
    val enrollEmployee = remember { mutableStateOf("") }
    val enrollEmployeeId = remember { mutableStateOf("") }
    val enrollKind = remember { mutableStateOf("") }
    val awaitConsent = remember { mutableStateOf(false) }
    val admin = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf("") }
    val showNotice = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val language = remember { mutableStateOf(false) }
    val missed = remember { mutableStateOf<ByteArray?>(null) }
    val quiet = remember { mutableIntStateOf(0) }
    val dimmed = remember { mutableStateOf(false) }
    val now = remember { mutableStateOf(ZonedDateTime.now()) }

    // Leaves the punch flow and returns to the home screen. It leaves enrolment state and message
    // as they are, so callers that cancel an enrolment use endEnrolment instead.
    fun home() {
        card.value = null
        choosing.value = false
        action.value = null
        method.value = null
        codeEntry.value = ""
    }

    // Clears every enrolment step and also action and method, so the `when` below falls through to
    // the home screen. A caller that wants a cancel notice sets message first.
    fun endEnrolment() {
        enrolling.value = false
        awaitConsent.value = false
        enrollSession.value = ""
        enrollCode.value = ""
        enrollKind.value = ""
        action.value = null
        method.value = null
    }

    // Someone is in front (a face or a touch): the screen comes back to full brightness.
    fun present() {
        // Each face in view or each touch restarts the idle count, so dimming needs DIM_AFTER_S
        // uninterrupted quiet seconds.
        quiet.intValue = 0
        if (dimmed.value) {
            dimmed.value = false
            activity.runOnUiThread { activity.setDimmed(false) }
        }
    }

    // A card from a face or a finger; number and QR punches set their own.
    fun show(result: PunchCard) {
        card.value = result
        offline.value = result.offline
        // Plain text cards (enrolment results) get no sound and do not quiet passages.
        if (result.plain.isNotBlank()) return
        // Clean means neither a repeat punch nor queued offline. Only then is quietPassages
        // called; a warning or offline card instead plays the failure sound when sound is on.
        val clean = !result.warning && !result.offline
        if (clean) session.quietPassages(90_000)
        if (options.value.sound) playPunchSound(clean)
    }

    // Order matters: when the session refresh fails, the kiosk is marked offline and nothing else
    // is loaded. Options come next, because weather and the update version depend on them.
    suspend fun refresh() {
        val config = withContext(Dispatchers.IO) { refreshSession(session) }
        offline.value = config == null
        if (config == null) return
        val loaded = withContext(Dispatchers.IO) { loadTabletOptions(session) } ?: return
        options.value = loaded
        // A theme name with no season entry falls back to DefaultSeason.
        LivePalette.current = seasons[loaded.theme] ?: DefaultSeason
        weather.value = if (loaded.weather) withContext(Dispatchers.IO) { fetchWeather(options) } else ""
        // A failing queue sync is swallowed so that it cannot stop the update check.
        // updater.update blocks, so it stays on the IO dispatcher.
        withContext(Dispatchers.IO) {
            if (queue.size() > 0) runCatching { syncQueue(session, queue, activity) }
            updater.update(loaded.appVersion)
        }
        pending.intValue = queue.size()
    }

    // When paired, the loop never ends, so the code after it runs only while unpaired. A change of
    // paired cancels whichever half is running and starts the effect again.
    LaunchedEffect(paired.value) {
        if (paired.value) {
            while (true) {
                refresh()
                delay(60_000)
            }
        }
        // Stored biometric templates are cleared before a new pairing, so a re-paired tablet
        // starts with an empty vault.
        withContext(Dispatchers.IO) { clearTemplates(activity) }
        pairCode.value = withContext(Dispatchers.IO) { session.ensureIdentity() }
        pairStatus.value = t("pair_sending")
        while (true) {
            // The pairing request is sent again only until one send succeeds. The check compares
            // against the localised text, so pair_ok doubles as the "already sent" flag.
            if (pairStatus.value != t("pair_ok")) {
                val sent = withContext(Dispatchers.IO) { pairDevice(session) }
                pairStatus.value = if (sent.isSuccess) t("pair_ok") else t("pair_offline")
            }
            // Polls every 3 seconds until the hub accepts the device. Then paired flips and the
            // effect restarts into the refresh loop.
            if (withContext(Dispatchers.IO) { pollPairing(session) }) break
            delay(3_000)
        }
        paired.value = true
    }

    // homeScreen decides whether the home screen is composed. onHome also excludes the sheets and
    // the missed-passage overlay, and gates both dimming and passage watch.
    val homeScreen = paired.value && card.value == null && !choosing.value && action.value == null && !enrolling.value
    val onHome = homeScreen && !admin.value && !showNotice.value && !language.value && missed.value == null
    // The ticker below is keyed on Unit and never restarts, so it reads onHome through this
    // updated state rather than the captured value.
    val homeNow = rememberUpdatedState(onHome)
    LaunchedEffect(Unit) {
        while (true) {
            now.value = ZonedDateTime.now()
            // Counts seconds spent idle on the home screen. For example, after 30 ticks with no
            // present() call, quiet reaches DIM_AFTER_S and the screen dims. Leaving home resets
            // the count but does not undim; only present() does that.
            if (homeNow.value) quiet.intValue++ else quiet.intValue = 0
            if (quiet.intValue >= DIM_AFTER_S && !dimmed.value) {
                dimmed.value = true
                activity.runOnUiThread { activity.setDimmed(true) }
            }
            delay(1_000)
        }
    }

    // Keyed on the card, so a newer card restarts the 6-second timer. A null card only refreshes
    // the pending count.
    LaunchedEffect(card.value) {
        pending.intValue = queue.size()
        if (card.value == null) return@LaunchedEffect
        delay(CARD_MS)
        home()
    }

    // The refresh loop itself only runs at start and every minute; this adds an immediate refresh
    // whenever the activity comes back, for example from the installer confirm screen.
    DisposableEffect(activity) {
        // The first resume is the one the kiosk starts in, which the refresh loop already covers.
        var first = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every resume, the first one included, whereas the refresh skips the
                // first.
                session.releaseLongPassagePause()
                if (!first && paired.value) scope.launch { refresh() }
                first = false
            }
        }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }
    DisposableEffect(reader) { FingerprintReaderDisposable(reader) }

    val o = options.value
    val palette = LivePalette.current
    // The clock and greeting use the zone named in the tablet options, not the device's zone.
    val local = now.value.withZoneSameInstant(ZoneId.of(o.timezone))
    val title = TextStyle(palette.ink, 30.sp, FontWeight.Bold, textAlign = TextAlign.Center)
    val body = TextStyle(palette.ink, 20.sp, textAlign = TextAlign.Center)
    val center = Modifier.fillMaxSize().padding(32.dp)

    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(Modifier.fillMaxSize()) {
            // Before 12 it says morning, from 12 to 19 afternoon, and from 20 on evening. For
            // example, 19:59 gives hello_afternoon.
            val greeting = t(if (local.hour < 12) "hello_morning" else if (local.hour < 20) "hello_afternoon" else "hello_evening")
            Composed(
                KioskChrome(
                    o.organization, greeting, local.format(DateTimeFormatter.ofPattern("HH:mm")), local.format(punchDateFormat()),
                    offline.value, null, t("sync_later"), paired.value, 64, 64, 24,
                )
            )
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(center, Arrangement.Center, Alignment.CenterHorizontally) {
                    val cardNow = card.value
                    val m = method.value
                    // The first true branch wins. A card therefore covers every flow, and
                    // enrolment steps come before the punch method and the action choice.
                    when {
                        !paired.value -> {
                            BasicText(t("pair_title"), style = title)
                            BasicText(pairCode.value, Modifier.padding(24.dp), style = TextStyle(palette.accent, 56.sp, FontWeight.Bold))
                            BasicText(t("pair_help"), style = body)
                            // The chip turns mint only for the localised pair_ok text; sending and
                            // offline states show amber.
                            if (pairStatus.value.isNotBlank()) StatusChip(
                                pairStatus.value, if (pairStatus.value == t("pair_ok")) mint else amber, Modifier.padding(top = 24.dp),
                            )
                        }
                        cardNow != null -> {
                            // Plain cards carry only a text line, with no photo, name or time.
                            if (cardNow.plain.isNotBlank()) {
                                BasicText(cardNow.plain, style = title)
                            } else {
                                cardNow.photo?.let {
                                    Image(it.asImageBitmap(), cardNow.name, Modifier.size(180.dp).clip(RoundedCornerShape(90.dp)))
                                }
                                BasicText(cardNow.name, Modifier.padding(top = 16.dp), style = title)
                                StatusChip(cardNow.headline, if (cardNow.warning) amber else mint, Modifier.padding(top = 16.dp))
                                if (cardNow.warning) BasicText(t("already"), Modifier.padding(top = 8.dp), style = body)
                                // late_by is a format string that receives the late minutes; it is
                                // shown only when they are above zero.
                                if (cardNow.lateMinutes > 0) BasicText(String.format(t("late_by"), cardNow.lateMinutes), style = body)
                                BasicText("${cardNow.date}  ${cardNow.time}", Modifier.padding(top = 16.dp), style = body)
                                if (cardNow.offline) StatusChip(t("sync_later"), amber, Modifier.padding(top = 16.dp))
                            }
                        }
                        // First enrolment step: no session yet, so the kiosk asks for the
                        // enrolment code.
                        enrolling.value && enrollSession.value.isBlank() -> {
                            BasicText(t("enroll_code_title"), style = title)
                            BasicText(t("enroll_code_help"), Modifier.padding(vertical = 16.dp), style = body)
                            KioskField(enrollCode, t("code"), KeyboardType.Ascii)
                            MessageLine(message.value)
                            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                KioskButton(t("continue"), {
                                    message.value = ""
                                    scope.launch {
                                        enrollCodeSubmit(
                                            reader, session, enrollCode, message, enrollSession, enrollEmployee,
                                            enrollEmployeeId, options, enrollKind, awaitConsent,
                                        )
                                    }
                                })
                                KioskButton(t("cancel"), { message.value = t("enroll_cancelled"); endEnrolment() })
                            }
                        }
                        // Consent is awaited but no biometric kind has been chosen yet.
                        enrolling.value && awaitConsent.value && enrollKind.value.isBlank() -> {
                            BasicText(t("what_enroll"), style = title)
                            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                KioskButton(t("face"), { enrollKind.value = "face" })
                                KioskButton(t("fingerprint"), { enrollKind.value = "finger" })
                                KioskButton(t("cancel"), { message.value = t("enroll_cancelled"); endEnrolment() })
                            }
                        }
                        // The kind is known, so the consent text matches it.
                        enrolling.value && awaitConsent.value -> {
                            val finger = enrollKind.value == "finger"
                            KioskSheet(t("consent"), t(if (finger) "enroll_finger_title" else "enroll_face_title")) {
                                BasicText(enrollEmployee.value, Modifier.padding(top = 12.dp), style = body)
                                BasicText(t(if (finger) "finger_consent" else "face_consent"), Modifier.padding(top = 16.dp), style = body)
                                Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                    KioskButton(t("accept"), {
                                        scope.launch {
                                            consentPostAction(session, enrollSession, awaitConsent, action, enrollKind, method, enrolling, message)
                                        }
                                    })
                                    KioskButton(t("decline"), {
                                        scope.launch {
                                            consentRejectAction(session, enrollSession, awaitConsent, enrolling, enrollCode, action, method)
                                        }
                                    })
                                }
                            }
                        }
                        // LaunchedEffect(Unit) runs once, when this branch enters composition. It
                        // finishes the enrolment and shows the result as a plain card.
                        enrolling.value && m == "finger-enroll" && reader != null -> {
                            BasicText(t("finger_again"), style = title)
                            BasicText(t("touch_reader"), Modifier.padding(top = 16.dp), style = body)
                            LaunchedEffect(Unit) {
                                // The id and name are read once, before the blocking call, because
                                // endEnrolment below clears the enrolment state.
                                val (id, name) = enrollEmployeeId.value to enrollEmployee.value
                                val text = withContext(Dispatchers.IO) { fingerEnrollText(reader, id, name, session, enrollSession.value) }
                                // Success is recognised only by matching one of the two localised
                                // result texts. Only then is the worker saved in the local
                                // FingerVault.
                                if (text == String.format(t("finger_saved"), name) || text == t("finger_local_only")) {
                                    withContext(Dispatchers.IO) { FingerVault(activity).save(id, name) }
                                }
                                endEnrolment()
                                show(plainCard(text))
                            }
                        }
                        m == "face" -> {
                            // During enrolment the face pass gets the session id; for a punch it
                            // gets an empty string, which FaceStep treats as a punch.
                            val enrolment = if (enrolling.value) enrollSession.value else ""
                            // The action defaults to ENTRY when none was chosen.
                            FaceStep(scope, session, queue, activity, o, action.value ?: "ENTRY", enrolment, { result ->
                                if (enrolling.value) endEnrolment()
                                show(result)
                            }, {
                                if (enrolling.value) {
                                    message.value = t("enroll_cancelled")
                                    endEnrolment()
                                } else home()
                            }, ::present)
                        }
                        m == "qr" -> {
                            // Camera frames can arrive while a decode or punch is still running.
                            // compareAndSet lets only one frame through until scanning is reset.
                            val scanning = remember { AtomicBoolean(false) }
                            val refused = remember { mutableStateOf("") }
                            BasicText(t("qr"), style = title)
                            CameraView(Modifier.padding(24.dp).size(320.dp, 240.dp)) { frame, _ ->
                                if (!scanning.compareAndSet(false, true)) return@CameraView
                                val value = qrValue(frame)
                                // refused holds the last code that produced no card. Holding that
                                // same code in view is ignored until a different one is tried; for
                                // example, code A refused, then A seen again, gives no request.
                                if (value == null || value == refused.value) {
                                    scanning.set(false)
                                    return@CameraView
                                }
                                scope.launch {
                                    qrPunchAction(session, value, message, options, queue, activity, action, method, card, offline)
                                    // No card after the punch means the code was refused, so it is
                                    // remembered.
                                    if (card.value == null) refused.value = value
                                    scanning.set(false)
                                }
                            }
                            MessageLine(message.value)
                            KioskButton(t("back"), ::home)
                        }
                        m == "pin" -> {
                            BasicText(t("employee_number"), style = title)
                            BasicText(t("type_number"), Modifier.padding(vertical = 16.dp), style = body)
                            KioskField(codeEntry, t("number"), KeyboardType.NumberPassword)
                            MessageLine(message.value)
                            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                KioskButton(t("confirm"), {
                                    scope.launch {
                                        processPunch(session, codeEntry, message, options, queue, activity, action, method, card, offline)
                                    }
                                })
                                KioskButton(t("back"), ::home)
                            }
                        }
                        // The effect keeps reading until a card exists. A match sets the card
                        // through show, which also ends the loop. Timeout and Enrolled just start
                        // another read. Leaving this branch cancels the effect.
                        m == "finger" && reader != null -> {
                            BasicText(t("touch_reader"), style = title)
                            BasicText(t("hold_finger"), Modifier.padding(top = 16.dp), style = body)
                            MessageLine(message.value)
                            KioskButton(t("back"), ::home, Modifier.padding(top = 24.dp))
                            LaunchedEffect(Unit) {
                                while (card.value == null) {
                                    val read = withContext(Dispatchers.IO) { fingerStepRead(reader) }
                                    when (read) {
                                        is FingerprintResult.Match -> withContext(Dispatchers.IO) {
                                            // fingerStepCard may return null; then no card is
                                            // shown and the reader is read again.
                                            fingerStepCard(session, queue, read, action.value ?: "ENTRY", o, activity)
                                        }?.let(::show)
                                        is FingerprintResult.NoMatch -> {
                                            message.value = t("finger_nomatch")
                                            if (o.sound) playPunchSound(false)
                                        }
                                        is FingerprintResult.Failed -> message.value = read.message
                                        else -> Unit
                                    }
                                }
                            }
                        }
                        action.value != null -> {
                            // Only methods enabled in options are offered; fingerprint also needs
                            // an opened reader. When none is left, the no_method text appears with
                            // only Back.
                            val methods = listOfNotNull(
                                "face".takeIf { o.face }, "qr".takeIf { o.qr }, "pin".takeIf { o.pin },
                                "finger".takeIf { o.fingerprint && reader != null },
                            )
                            BasicText(t("how_confirm"), style = title)
                            if (methods.isEmpty()) BasicText(t("no_method"), Modifier.padding(top = 16.dp), style = body)
                            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                methods.forEach { key ->
                                    val label = mapOf("pin" to "number", "finger" to "fingerprint")[key] ?: key
                                    KioskButton(t(label), { message.value = ""; method.value = key })
                                }
                                KioskButton(t("back"), ::home)
                            }
                        }
                        choosing.value -> {
                            BasicText(t("punch"), style = title)
                            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                                // A gate set to EXIT offers only exit, ENTRY offers only entry,
                                // and any other value offers both.
                                if (o.gate != "EXIT") KioskButton(t("entry"), { action.value = "ENTRY" })
                                if (o.gate != "ENTRY") KioskButton(t("exit"), { action.value = "EXIT" })
                                KioskButton(t("back"), ::home)
                            }
                        }
                    }
                }
                if (homeScreen) {
                    val update = updater.status.value
                    Composed(
                        KioskHomeScreen(
                            t("tap_register"), t("tap_screen"), String.format(t("pending_sync"), pending.intValue), weather.value,
                            if (update.phase == "idle") "" else "${update.phase} ${update.detail} ${update.percent}%",
                            { message.value = ""; choosing.value = true },
                            {
                                notice.value = ""
                                showNotice.value = true
                                scope.launch { loadNotice(session, notice) }
                            },
                            pending.intValue,
                            { message.value = ""; enrolling.value = true },
                            { language.value = true },
                            { pin.value = ""; pinError.value = ""; admin.value = true },
                            ::present,
                            offline.value, message.value, { message.value = "" },
                            palette.background.toArgb(), palette.accent.toArgb(), palette.ink.toArgb(),
                        )
                    )
                    // The small home-screen camera serves both wake-up (present) and passage
                    // watch.
                    CameraView(Modifier.align(Alignment.TopEnd).padding(16.dp).size(120.dp, 90.dp)) { frame, track ->
                        if (track != null) present()
                        // Frames feed passFrame only while the watch is on, no missed photo is
                        // pending, the kiosk is really idle on home and the session has not paused
                        // passages.
                        if (o.passageWatch && missed.value == null && homeNow.value && !session.passagesPaused()) {
                            // A non-null JPEG comes after PASSAGE_FRAMES frames with a face. It
                            // opens the missed-reading overlay, which also takes the kiosk off
                            // onHome.
                            passFrame(pass, frame, track)?.let { missed.value = it }
                        }
                    }
                }
            }
        }
        if (admin.value) KioskSheet(t("admin"), t("leave_kiosk")) {
            BasicText(t("admin_only"), Modifier.padding(vertical = 16.dp), style = body)
            KioskField(pin, "PIN", KeyboardType.NumberPassword)
            MessageLine(pinError.value)
            Row(Modifier.padding(top = 24.dp), Arrangement.spacedBy(16.dp)) {
                KioskButton(t("confirm"), {
                    // releaseLock touches the activity's views: on the main thread.
                    scope.launch(Dispatchers.Main) {
                        checkAdminPin(activity, session, pin, admin, pinError)
                        // pausePassages runs only when checkAdminPin has left admin false. While
                        // the sheet stays open with a wrong PIN, nothing is paused.
                        if (!admin.value) session.pausePassages()
                    }
                })
                KioskButton(t("back"), { admin.value = false })
            }
        }
        if (showNotice.value) KioskSheet(t("your_data"), t("worker_info")) {
            BasicText(notice.value, Modifier.padding(vertical = 16.dp), style = body)
            KioskButton(t("back"), { showNotice.value = false })
        }
        if (language.value) KioskSheet(t("language"), t("language_title")) {
            // The four app languages. Picking one sets it and closes the sheet.
            listOf("pt", "es", "en", "fr").forEach { code ->
                KioskButton(t("lang_$code"), { setAppLang(activity, code); language.value = false }, Modifier.padding(top = 12.dp))
            }
        }
        // Keyed on the photo, the siren starts with each new missed photo when sound is on. It
        // stops when the overlay is dismissed or replaced.
        missed.value?.let { photo ->
            DisposableEffect(photo) {
                val stop = if (o.sound) startSiren() else null
                onDispose { stop?.invoke() }
            }
            // Dismissing clears missed, which ends the siren and lets passage watch run again.
            MissedReading(session, photo) { missed.value = null }
        }
    }
}

/** One face pass: the camera, the capture gate and the coach line, for a punch or an enrolment. */
@Suppress("LongParameterList")
@Composable
private fun FaceStep(
    scope: kotlinx.coroutines.CoroutineScope,
    session: DeviceSession,
    queue: OfflineQueue,
    activity: MainActivity,
    options: TabletOptions,
    action: String,
    enrollSession: String,
    onDone: (PunchCard) -> Unit,
    onCancel: () -> Unit,
    onFace: () -> Unit,
) {
    // The gate, counters and shot list live as long as this face pass stays composed; leaving the
    // branch drops them.
    val gate = remember { CameraGate() }
    val busy = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf(false) }
    val tries = remember { mutableIntStateOf(0) }
    val step = remember { mutableIntStateOf(0) }
    val coach = remember { mutableStateOf("") }
    val retry = remember { mutableIntStateOf(0) }
    val resume = remember { mutableIntStateOf(0) }
    val shots = remember { mutableListOf<ByteArray>() }
    val seen = remember { mutableStateOf(false) }
    val voice = remember { PortugalVoice(activity) }
    DisposableEffect(voice) { FaceStepVoiceDisposable(voice) }

    // Poses apply only to enrolment. Once step passes the last pose, getOrNull gives null and any
    // head angle is accepted.
    val pose = if (enrollSession.isNotBlank()) enrollPoses.getOrNull(step.intValue) else null
    // Reassigned on each recomposition so the camera thread sees the current pose's angle limits.
    gate.accept = pose?.let { p -> { yaw: Float, pitch: Float -> p.holds(yaw, pitch) } } ?: { _, _ -> true }
    // Any bump of step, retry or resume changes the sum, so gateFrame sees a new token and
    // discards the frames and shots gathered so far. For example, step 0 and retry 1 give 1; the
    // next pose moves it to 2.
    gate.token = step.intValue + retry.intValue + resume.intValue
    // A coach message from the outcome wins. Otherwise the line shows confirming while busy,
    // hold_look while a face is tracked, and look_dot otherwise.
    val line = coach.value.ifBlank { t(if (busy.value) "confirming" else if (seen.value) "hold_look" else "look_dot") }
    // Each new line is spoken once; the same line is not repeated while it stays unchanged.
    LaunchedEffect(line) { voice.speak(line) }
    // Rebuilt on each recomposition, so a delivery always carries the current onDone and options.
    val deliver = FaceCaptureCallback(
        scope, busy, finished, enrollSession, shots, onDone, session, tries, queue, action, options, activity,
        step, coach, retry, resume,
    )
    val ink = LivePalette.current.ink
    BasicText(pose?.label ?: t("face"), style = TextStyle(ink, 30.sp, FontWeight.Bold))
    pose?.let { BasicText(it.instruction, style = TextStyle(ink, 20.sp)) }
    // Each frame marks whether a face is seen, keeps the screen awake through onFace, and offers
    // the frame to the capture gate.
    CameraView(Modifier.padding(24.dp).size(320.dp, 240.dp)) { frame, track ->
        seen.value = track != null
        if (track != null) onFace()
        gateFrame(gate, frame, track) { deliver(it) }
    }
    BasicText(line, style = TextStyle(ink, 22.sp))
    // An enrolment offers Cancel, which the caller turns into an enrolment-cancelled notice; a
    // punch offers Back.
    KioskButton(t(if (enrollSession.isNotBlank()) "cancel" else "back"), onCancel, Modifier.padding(top = 24.dp))
}

/** A text entry of the kiosk, with [hint] while it is empty. */
@Composable
private fun KioskField(state: MutableState<String>, hint: String, type: KeyboardType) {
    val ink = LivePalette.current.ink
    // The hint is drawn under the field and shows only while the text is empty.
    Box(Modifier.fillMaxWidth(0.6f).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp)) {
        if (state.value.isEmpty()) BasicText(hint, style = TextStyle(ink.copy(alpha = 0.5f), 26.sp))
        BasicTextField(
            state.value, { state.value = it }, Modifier.fillMaxWidth(),
            textStyle = TextStyle(ink, 26.sp), keyboardOptions = KeyboardOptions(keyboardType = type), singleLine = true,
        )
    }
}

@Composable
private fun MessageLine(text: String) {
    // A blank message draws nothing, so callers clear a message by setting it to an empty string.
    if (text.isNotBlank()) StatusChip(text, amber, Modifier.padding(top = 16.dp))
}

/** Composes one of the kiosk's composer-taking classes here. */
@Composable
private fun Composed(content: (Composer, Int) -> Any?) {
    // Hands the callee the current composer with 0 as the second argument, so it composes at this
    // spot in the tree.
    content(currentComposer, 0)
}
