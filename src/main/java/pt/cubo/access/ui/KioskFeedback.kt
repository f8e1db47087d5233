package pt.cubo.access.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Single tone source, so only one play owns the speaker at a time. */
private var tone: ToneGenerator? = null

/**
 * Sounds a tone every 640 ms until the returned function is called, which
 * stops the repeats and frees the speaker.
 */
fun startSiren(): () -> Unit {
    // This generator is separate from the shared tone, so playPunchSound never releases it.
    val generator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    val handler = Handler(Looper.getMainLooper())
    handler.post(object : Runnable {
        override fun run() {
            // A 520 ms tone repeated every 640 ms leaves 120 ms of silence between tones.
            generator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 520)
            handler.postDelayed(this, 640)
        }
    })
    return {
        // Callbacks are cleared first so the runnable cannot restart a released generator.
        handler.removeCallbacksAndMessages(null)
        generator.stopTone()
        generator.release()
    }
}

/**
 * Plays a short acknowledge tone on success, a longer negative one otherwise.
 * Any tone already playing is released first.
 */
fun playPunchSound(success: Boolean) {
    // Frees the previous generator so a new punch cuts off the old tone.
    tone?.release()
    val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    tone = gen
    gen.startTone(
        if (success) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK,
        if (success) 160 else 240,
    )
}
