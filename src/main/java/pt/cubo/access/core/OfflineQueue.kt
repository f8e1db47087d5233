/*
 * Holds punches waiting to sync, keyed by id in insertion order. restore loads a saved list,
 * enqueue adds new drafts, snapshot copies them out for sending, and applyAcks removes the drafts
 * the server acknowledged. Helper functions build the Portuguese cooldown and feedback texts.
 */
package pt.cubo.access.core

class OfflineQueue {
    /**
     * Insertion order makes snapshot return the oldest drafts first.
     */
    private val pending = LinkedHashMap<String, PunchDraft>()

    fun restore(items: List<PunchDraft>) {
        pending.clear()
        // For a repeated id, the last item wins but keeps the first one's position.
        items.forEach { pending[it.id] = it }
    }

    fun enqueue(draft: PunchDraft): Boolean {
        // A draft whose id is already queued is refused, and the queued one stays.
        if (pending.containsKey(draft.id)) return false
        pending[draft.id] = draft
        return true
    }

    fun snapshot(): List<PunchDraft> = pending.values.toList()

    fun applyAcks(acks: List<SyncAck>) {
        // Statuses are matched case-insensitively; any other status keeps the draft queued for
        // another try, and unknown ids are ignored.
        acks.forEach { if (it.status.equals("stored", true) || it.status.equals("duplicate", true) || it.status.equals("CREATED", true)) pending.remove(it.id) }
    }

    fun size(): Int = pending.size
}

fun cooldownMessage(action: String, existingClock: String?, elapsedSeconds: Long, cooldownSeconds: Int): String? {
    // 30 seconds elapsed with a 60-second cooldown gives a message; 60 or more gives null.
    if (existingClock == null || elapsedSeconds >= cooldownSeconds) return null
    val label = if (action == "EXIT") "Saída" else "Entrada"
    return "$label já registada às $existingClock."
}

fun feedback(name: String?, action: String, clock: String, decision: MatchDecision, livenessPass: Boolean): String {
    // Every failed check gives the same generic retry text.
    if (!livenessPass || decision != MatchDecision.MATCH || name == null) return "Não foi possível confirmar a identidade. Tente novamente."
    val label = if (action == "EXIT") "Saída registada" else "Entrada registada"
    return "$name\n$label\n$clock"
}
