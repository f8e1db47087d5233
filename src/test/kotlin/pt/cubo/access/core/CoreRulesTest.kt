/*
 * Unit tests of the core rules on the plain JVM: liveness over frame series and its modes, match
 * decisions, multi-frame face reads, embeddings and cosine, the event hash and admin PIN, the
 * offline queue and the Portuguese messages.
 */
package pt.cubo.access.core

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private fun f(eyes: Double, cx: Double) = LivenessFrame(0.3, eyes, 0.0, 0.0, 120.0, cx, 0.5)
    /**
     * blink dips the eye value from 0.9 to 0.4 and back, noBlink only to 0.6, which is not counted
     * as a blink, and still repeats one frame.
     */
    private val blink = listOf(f(0.9, 0.50), f(0.4, 0.51), f(0.85, 0.50))
    private val noBlink = listOf(f(0.9, 0.50), f(0.6, 0.51), f(0.9, 0.50))
    private val still = List(3) { f(0.9, 0.5) }
    private fun c(id: String, score: Double) = ScoredCandidate(id, score)
    private fun draft(id: String, employee: String = "e1") =
        PunchDraft(id, employee, "ENTRY", "2025-01-02T08:00:00Z", 0.9, 0.9, "PASS", "h")

    @Test fun livenessPassesBlinkAndRejectsFewFramesAndStillPhoto() {
        assertEquals(LivenessOutcome(true, 1.0, false, emptyList()), evaluateLiveness(blink))
        assertEquals(LivenessOutcome(false, 0.0, true, listOf("INSUFFICIENT_FRAMES")), evaluateLiveness(blink.take(2)))
        assertFalse(evaluateLiveness(blink.take(2), LivenessMode.PASSIVE).needsChallenge)
        val photo = evaluateLiveness(still, LivenessMode.PASSIVE)
        assertEquals(listOf("TOO_STILL", "PHOTO_SPOOF"), photo.reasons)
        assertFalse(photo.pass)
        assertEquals(0.55, photo.score, 1e-9)
    }

    @Test fun livenessModesApplyChallengeRules() {
        assertEquals(LivenessOutcome(false, 1.0, true, listOf("CHALLENGE_REQUIRED")), evaluateLiveness(blink, LivenessMode.STRICT))
        assertEquals(LivenessOutcome(true, 1.0, false, emptyList()), evaluateLiveness(blink, LivenessMode.STRICT, true))
        // Without a blink, PASSIVE fails even after a challenge, while default mode passes once
        // the challenge is passed yet still lists NO_BLINK.
        assertEquals(LivenessOutcome(false, 1.0, false, listOf("NO_BLINK")), evaluateLiveness(noBlink, LivenessMode.PASSIVE, true))
        assertEquals(LivenessOutcome(false, 1.0, true, listOf("NO_BLINK")), evaluateLiveness(noBlink))
        assertEquals(LivenessOutcome(true, 1.0, true, listOf("NO_BLINK")), evaluateLiveness(noBlink, challengePassed = true))
        // BLURRY + POSE + close face: score 0.3, under the 0.4 a challenge needs
        val weak = blink.map { it.copy(faceAreaRatio = 0.6, blurVariance = 30.0, yaw = 30.0) }
        assertEquals(listOf("BLURRY", "POSE"), evaluateLiveness(weak).reasons)
        assertFalse(evaluateLiveness(weak, challengePassed = true).pass)
        assertFalse(evaluateLiveness(still, challengePassed = true).pass)
    }

    @Test fun decideMatchNeedsThresholdAndMargin() {
        // a at 0.9 clears 0.7 and leads b by 0.3, at least 0.15, so it matches; the second score
        // is kept, and is -1.0 with one candidate, while 0.8 against 0.7 leads by only 0.1 and is
        // UNCERTAIN.
        assertEquals(MatchResult(MatchDecision.MATCH, "a", 0.9, 0.6), decideMatch(listOf(c("b", 0.6), c("a", 0.9)), 0.7, 0.15))
        assertEquals(MatchResult(MatchDecision.MATCH, "a", 0.8, -1.0), decideMatch(listOf(c("a", 0.8)), 0.7, 0.15))
        assertEquals(MatchResult(MatchDecision.NO_MATCH, null, 0.6, -1.0), decideMatch(listOf(c("a", 0.6)), 0.7, 0.15))
        assertEquals(MatchResult(MatchDecision.UNCERTAIN, null, 0.8, 0.7), decideMatch(listOf(c("a", 0.8), c("b", 0.7)), 0.7, 0.15))
        assertEquals(MatchResult(MatchDecision.NO_MATCH), decideMatch(emptyList(), 0.7, 0.15))
    }

    @Test fun readFaceAndConfirmFaceRequireAgreement() {
        val combined = listOf(c("b", 0.7), c("a", 0.8))
        // The best of the combined list gives id and scores; framesAgree needs that id on top of
        // every frame's list, judged by score rather than position, and an empty frame breaks
        // agreement.
        assertEquals(FaceRead("a", 0.8, 0.7, true), readFace(combined, listOf(listOf(c("a", 0.8), c("b", 0.6)), listOf(c("b", 0.5), c("a", 0.9)))))
        assertFalse(readFace(combined, listOf(listOf(c("a", 0.9)), listOf(c("b", 0.9), c("a", 0.1)))).framesAgree)
        assertFalse(readFace(combined, listOf(emptyList())).framesAgree)
        assertEquals(FaceRead(null, -1.0, -1.0, false), readFace(emptyList(), emptyList()))

        // One weak read does not confirm, two agreeing weak reads do, and a read at 0.80 with
        // second 0.50 confirms alone; paired reads must name the same id and both have
        // framesAgree.
        val weak = FaceRead("a", 0.66, 0.40, true)
        assertEquals("a", confirmFace(listOf(FaceRead("a", 0.80, 0.50, true))))
        assertNull(confirmFace(listOf(FaceRead("a", 0.90, -1.0, false))))
        assertNull(confirmFace(listOf(weak)))
        assertEquals("a", confirmFace(listOf(weak, weak)))
        assertNull(confirmFace(listOf(FaceRead("b", 0.66, 0.40, true), weak)))
        assertNull(confirmFace(listOf(weak, weak.copy(framesAgree = false))))
        assertNull(confirmFace(emptyList()))
    }

    @Test fun embeddingsAverageEquallyAndCosineHandlesEdges() {
        val third = 1 / Math.sqrt(10.0)
        // Each embedding is made unit length before averaging: (30,40) becomes (0.6,0.8), the mean
        // with (0,1) is (0.3,0.9), and normalising that gives (1,3)/√10.
        assertArrayEquals(doubleArrayOf(third, 3 * third), combineEmbeddings(listOf(doubleArrayOf(30.0, 40.0), doubleArrayOf(0.0, 1.0))), 1e-9)
        assertEquals(0, combineEmbeddings(emptyList()).size)
        // A zero vector gives 0.0, and vectors of unequal length compare over the shared
        // components only: (1,0) against (2,0) gives 1.0.
        assertEquals(0.0, cosineSimilarity(doubleArrayOf(0.0, 0.0), doubleArrayOf(1.0, 2.0)), 0.0)
        assertEquals(1.0, cosineSimilarity(doubleArrayOf(1.0, 0.0, 5.0), doubleArrayOf(2.0, 0.0)), 1e-12)
    }

    @Test fun eventHashAndAdminPin() {
        val raw = "p1|e1|ENTRY|2025-01-02T08:00:00Z|d1"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // The hash is the lowercase SHA-256 hex of the five fields joined by |, zero-padded to 64
        // digits.
        assertEquals("%064x".format(BigInteger(1, digest)), eventHash("p1", "e1", "ENTRY", "2025-01-02T08:00:00Z", "d1"))

        val salt = ByteArray(16) { it.toByte() }
        val b64 = Base64.getEncoder()
        // hash builds a stored value the way verifyAdminPin reads it: PBKDF2-HMAC-SHA256, 120,000
        // iterations, 256 bits, Base64, beside a Base64 salt.
        fun hash(pin: String) = b64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded)
        val s = b64.encodeToString(salt)
        assertTrue(verifyAdminPin("20241231", s, hash("20241231")))
        assertFalse(verifyAdminPin("20241230", s, hash("20241231")))
        // A seven-digit PIN fails even against its own hash, as do an empty PIN, a blank salt and
        // an empty stored hash.
        assertFalse(verifyAdminPin("1234567", s, hash("1234567")))
        assertFalse(verifyAdminPin("", s, hash("20241231")))
        assertFalse(verifyAdminPin("20241231", " ", hash("20241231")))
        assertFalse(verifyAdminPin("20241231", s, ""))
    }

    @Test fun offlineQueueRejectsDuplicatesKeepsOrderAndDropsAcked() {
        val q = OfflineQueue()
        assertTrue(q.enqueue(draft("a")))
        // A second draft with an existing id is refused, even for another employee, and the first
        // one is kept.
        assertFalse(q.enqueue(draft("a", "e2")))
        assertEquals(listOf(draft("a")), q.snapshot())
        // restore replaces what was queued; a repeated id keeps its first position but takes the
        // later draft.
        q.restore(listOf(draft("b"), draft("c"), draft("b", "e2"), draft("d"), draft("e")))
        assertEquals(listOf(draft("b", "e2"), draft("c"), draft("d"), draft("e")), q.snapshot())
        // Acks marked STORED, Duplicate or created remove their drafts, rejected keeps its draft
        // queued, and an ack for an id not queued changes nothing.
        q.applyAcks(listOf(SyncAck("b", "STORED"), SyncAck("c", "Duplicate"), SyncAck("d", "created"), SyncAck("e", "rejected"), SyncAck("x", "stored")))
        assertEquals(listOf(draft("e")), q.snapshot())
    }

    @Test fun cooldownAndFeedbackMessages() {
        assertEquals("Saída já registada às 08:00.", cooldownMessage("EXIT", "08:00", 30, 60))
        assertEquals("Entrada já registada às 08:00.", cooldownMessage("ENTRY", "08:00", 30, 60))
        // No message once the third argument reaches the fourth, or when there is no earlier time.
        assertNull(cooldownMessage("EXIT", "08:00", 60, 60))
        assertNull(cooldownMessage("EXIT", null, 30, 60))

        val fail = "Não foi possível confirmar a identidade. Tente novamente."
        assertEquals("Ana\nEntrada registada\n08:00", feedback("Ana", "ENTRY", "08:00", MatchDecision.MATCH, true))
        assertEquals("Ana\nSaída registada\n08:00", feedback("Ana", "EXIT", "08:00", MatchDecision.MATCH, true))
        // A false last flag, a decision other than MATCH or a missing name all give the same retry
        // text.
        assertEquals(fail, feedback("Ana", "ENTRY", "08:00", MatchDecision.MATCH, false))
        assertEquals(fail, feedback("Ana", "ENTRY", "08:00", MatchDecision.UNCERTAIN, true))
        assertEquals(fail, feedback(null, "ENTRY", "08:00", MatchDecision.MATCH, true))
    }
}
