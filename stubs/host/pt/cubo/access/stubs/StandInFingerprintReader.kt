// Stand-in for the fingerprint reader device: a finger is "on the reader" when a run or test sets [finger].
package pt.cubo.access.stubs

import java.util.concurrent.ConcurrentHashMap
import pt.cubo.access.device.FingerprintReader
import pt.cubo.access.device.FingerprintResult

/** A reader that remembers enrolled fingers in memory and identifies the one now on it. */
class StandInFingerprintReader : FingerprintReader {
    /** Id of the finger now on the reader; null when none. */
    @Volatile var finger: String? = null
    @Volatile var closed = false
    /** Enrolled finger → (employee id, display name). */
    private val enrolled = ConcurrentHashMap<String, Pair<String, String>>()

    override val name = "stand-in"

    override fun identify(timeoutMs: Long): FingerprintResult {
        val now = finger ?: return FingerprintResult.Timeout
        return enrolled[now]?.let { (id, displayName) -> FingerprintResult.Match(id, displayName) } ?: FingerprintResult.NoMatch
    }

    override fun enroll(employeeId: String, displayName: String, timeoutMs: Long): FingerprintResult {
        enrolled[finger ?: return FingerprintResult.Timeout] = employeeId to displayName
        return FingerprintResult.Enrolled
    }

    /** Nothing is ever left pending; the finger is lifted. */
    override fun cancel() {
        finger = null
    }

    override fun close() {
        closed = true
    }
}
