package pt.cubo.access.ui

// Mutable state of the automatic pass. `reset` clears everything except the
// presence mark.
internal class PassState {
    var jpeg: ByteArray? = null
    var bestArea = 0.0
    var hits = 0
    var begun = 0L
    var lookedMs = 0L
    var lookMark = 0L
    var tracking = false
    var lastFace = 0L
    var presenceMark = 0L

    /**
     * Restores the same values the fields are declared with.
     */
    fun reset() { hits = 0; begun = 0L; lastFace = 0L; lookedMs = 0L; lookMark = 0L; tracking = false; jpeg = null; bestArea = 0.0 }
}
