package pt.cubo.access.ui

import android.content.Context
import android.graphics.Bitmap
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.core.PunchDraft
import pt.cubo.access.core.SyncAck
import pt.cubo.access.core.eventHash
import pt.cubo.access.device.DeviceSession

/** Finds the worker behind a typed number ("pin") or a scanned QR value ("qr"); null without a match. */
internal fun identify(session: DeviceSession, method: String, value: String): Pair<String, String>? {
    val answer = session.post("/api/v1/device/identify", JSONObject().put("method", method).put("value", value), auth = true)
    val employee = answer.optJSONObject("employee")
    if (!answer.optBoolean("match") || employee == null) return null
    return employee.getString("id") to employee.optString("displayName")
}

/**
 * Queues a punch, sends the queue and turns the hub's answer into the card. An unreachable hub
 * leaves the draft queued (kept on disk) and gives an offline card.
 */
@Suppress("LongParameterList")
internal fun storePunch(
    session: DeviceSession,
    queue: OfflineQueue,
    employeeId: String,
    name: String,
    action: String,
    method: String,
    options: TabletOptions,
    context: Context,
    portrait: Bitmap?,
    score: Double = Double.NaN,
): PunchCard {
    val now = ZonedDateTime.now(ZoneId.of(options.timezone))
    val stamp = now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    val id = UUID.randomUUID().toString()
    // A face punch carries the hub's match score; a number, QR or finger is an exact match.
    val confidence = if (score.isNaN()) 1.0 else score
    queue.enqueue(
        PunchDraft(
            id, employeeId, action, stamp, confidence, 0.0,
            if (method == "face") "UNCHECKED" else "NOT_APPLICABLE",
            eventHash(id, employeeId, action, stamp, session.deviceId()),
        )
    )
    val ack = runCatching { syncQueue(session, queue, context) }
        .onFailure { keepQueue(context, queue) }
        .getOrNull()?.firstOrNull { it.optString("id") == id }
    val exit = action == "EXIT"
    val duplicate = ack?.optString("status").equals("duplicate", true)
    return PunchCard(
        name = name,
        date = now.format(punchDateFormat()),
        time = now.format(DateTimeFormatter.ofPattern("HH:mm")),
        headline = t(if (duplicate) (if (exit) "exit_already" else "entry_already") else if (exit) "exit_saved" else "entry_saved"),
        warning = duplicate,
        lateMinutes = ack?.optInt("lateMinutes") ?: 0,
        offline = ack == null,
        photo = portrait,
    )
}

/** The date as the chosen language writes it. */
internal fun punchDateFormat(): DateTimeFormatter = appDatePattern().let { pattern ->
    if (pattern.isBlank()) DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(appLocale())
    else DateTimeFormatter.ofPattern(pattern, appLocale())
}

/** Sends every queued draft, drops the acknowledged ones and keeps the rest; returns the hub's results. */
internal fun syncQueue(session: DeviceSession, queue: OfflineQueue, context: Context): List<JSONObject> {
    val drafts = JSONArray(queue.snapshot().map(::draftJson))
    val results = session.post("/api/v1/device/punches", JSONObject().put("punches", drafts), auth = true)
        .optJSONArray("results") ?: JSONArray()
    val list = (0 until results.length()).map { results.getJSONObject(it) }
    queue.applyAcks(list.map { SyncAck(it.optString("id"), it.optString("status")) })
    keepQueue(context, queue)
    return list
}

private fun draftJson(d: PunchDraft) = JSONObject()
    .put("id", d.id).put("employeeId", d.employeeId).put("action", d.action)
    .put("deviceTimestamp", d.deviceTimestamp).put("confidence", d.confidence)
    .put("livenessScore", d.livenessScore).put("livenessResult", d.livenessResult).put("eventHash", d.eventHash)
    .put("latitude", d.latitude).put("longitude", d.longitude).put("accuracyMeters", d.accuracyMeters)

/** Drafts that were still queued when the kiosk last stopped. */
internal fun savedDrafts(context: Context): List<PunchDraft> {
    val saved = JSONArray(context.getSharedPreferences("cubo-queue", Context.MODE_PRIVATE).getString("drafts", "[]"))
    return (0 until saved.length()).map { saved.getJSONObject(it) }.map {
        PunchDraft(
            it.getString("id"), it.getString("employeeId"), it.getString("action"), it.getString("deviceTimestamp"),
            it.getDouble("confidence"), it.getDouble("livenessScore"), it.getString("livenessResult"), it.getString("eventHash"),
        )
    }
}

private fun keepQueue(context: Context, queue: OfflineQueue) {
    val drafts = JSONArray(queue.snapshot().map(::draftJson)).toString()
    context.getSharedPreferences("cubo-queue", Context.MODE_PRIVATE).edit().putString("drafts", drafts).apply()
}

/** A card that only says [text]. */
internal fun plainCard(text: String) = PunchCard(plain = text)

/** The hub's "message" from an error body, or [fallback]. */
internal fun serverMessage(error: Throwable?, fallback: String): String =
    runCatching { JSONObject(error?.message.orEmpty()).optString("message") }.getOrNull()?.ifBlank { null } ?: fallback
