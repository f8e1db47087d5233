package pt.cubo.access.ui

import androidx.compose.runtime.DisposableEffectResult
import pt.cubo.access.device.FingerprintReader

/** Closes the fingerprint reader, if any, when the effect leaves composition. */
class FingerprintReaderDisposable(private val reader: FingerprintReader?) : DisposableEffectResult {
    override fun dispose() {
        // A null reader means nothing was opened, so nothing closes.
        reader?.close()
    }
}
