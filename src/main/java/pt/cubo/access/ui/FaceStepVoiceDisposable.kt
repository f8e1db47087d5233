/*
 * Closes the given voice when its owning Compose disposable effect is disposed.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.DisposableEffectResult

class FaceStepVoiceDisposable(private val voice: PortugalVoice) : DisposableEffectResult {
    override fun dispose() {
        voice.close()
    }
}
