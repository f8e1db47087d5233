/*
 * Wraps Android TextToSpeech to speak lines in the app locale. Building it starts the engine. The
 * init callback sets the language, picks a voice (female-named first, then higher quality), sets
 * the rate and media speech audio, marks the engine ready and speaks any waiting line. Before
 * that, speak only stores the latest line. Stop drops that line and halts speech, and close also
 * shuts the engine down.
 */
package pt.cubo.access.ui

import android.content.Context
import android.media.AudioAttributes
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

class PortugalVoice(context: Context) {
    private var engine: TextToSpeech? = null
    private var ready = false
    /**
     * Holds only the most recent line asked for while the engine is not usable; each newer call
     * overwrites it.
     */
    private var pending: String? = null
    private var lastLine = ""
    private var lastAt = 0L

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            val tts = engine ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            val desired = appLocale()
            tts.language = desired
            // Prefer a female voice for the locale, then the highest quality one
            tts.voices.orEmpty()
                .filter { it.locale.language.equals(desired.language, true) }
                .sortedWith(compareByDescending<Voice> { it.female() }.thenByDescending { it.quality })
                .firstOrNull()
                ?.let { tts.voice = it }
            tts.setSpeechRate(0.9f)
            tts.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            ready = true
            // Speaks the line that was requested during setup.
            pending?.let { say(tts, it) }
        }
    }

    fun speak(line: String) {
        val tts = engine
        if (!ready || tts == null) { pending = line; return }
        say(tts, line)
    }

    fun stop() {
        pending = null
        engine?.stop()
    }

    fun close() {
        pending = null
        engine?.stop()
        engine?.shutdown()
        engine = null
    }

    private fun say(tts: TextToSpeech, line: String) {
        val now = SystemClock.elapsedRealtime()
        // Drops a repeat of the same text within 5000 ms. For example, with a first utterance at
        // 1000, a repeat at 4000 is skipped, while one at 6500 is spoken and resets the timer.
        if (line == lastLine && now - lastAt < 5_000) return
        lastLine = line
        lastAt = now
        pending = null
        // QUEUE_FLUSH cuts off whatever is currently being spoken, so the newest line always wins.
        tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "pontoy-help")
    }

    private fun Voice.female(): Boolean {
        val value = name.lowercase(Locale.ROOT)
        // Judges gender only from substrings of the voice name.
        return value.contains("female") || value.contains("sfg")
    }
}
