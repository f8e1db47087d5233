// Stand-in for the fingerprint reader device, compiled into the app for this build (FingerprintReaders.open
// gives it): the finger now on the reader is the `cubo.finger` setting, a finger's id; unset or blank = none.
package pt.cubo.access.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import pt.cubo.access.device.FingerprintReader
import pt.cubo.access.device.FingerprintResult

private const val POLL_MS = 50L

/**
 * A reader over fingers enrolled for the life of the process. A read waits up to its timeout for a touch, and one
 * touch answers one read: the next read waits until the finger is lifted (the setting cleared) and put on again,
 * or another finger is put on.
 */
class StandInFingerprintReader : FingerprintReader {
    @Volatile private var answered: String? = null // the finger whose touch was read, until it is lifted
    private val cancels = AtomicInteger()

    override val name = "stand-in"

    override fun identify(timeoutMs: Long): FingerprintResult {
        val finger = touch(timeoutMs) ?: return FingerprintResult.Timeout
        return enrolled[finger]?.let { (id, displayName) -> FingerprintResult.Match(id, displayName) } ?: FingerprintResult.NoMatch
    }

    override fun enroll(employeeId: String, displayName: String, timeoutMs: Long): FingerprintResult {
        enrolled[touch(timeoutMs) ?: return FingerprintResult.Timeout] = employeeId to displayName
        return FingerprintResult.Enrolled
    }

    /** Ends the wait under way, which then answers as a timeout. */
    override fun cancel() {
        cancels.incrementAndGet()
    }

    override fun close() = cancel()

    /** Waits for a new touch and takes it; null when [timeoutMs] passes or the wait is cancelled first. */
    private fun touch(timeoutMs: Long): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        val started = cancels.get()
        while (cancels.get() == started) {
            val finger = System.getProperty("cubo.finger").orEmpty()
            if (finger.isBlank()) answered = null else if (finger != answered) return finger.also { answered = it }
            if (System.currentTimeMillis() >= deadline) return null
            Thread.sleep(POLL_MS)
        }
        return null
    }

    private companion object {
        /** Enrolled finger → (employee id, display name). */
        val enrolled = ConcurrentHashMap<String, Pair<String, String>>()
    }
}
