package pt.cubo.access.device

import android.content.Context
import pt.cubo.access.stubs.StandInFingerprintReader

object FingerprintReaders {
    /** Abre o leitor deste tablet (nesta build, o substituto de stubs/device); null quando não há leitor. */
    fun open(context: Context): FingerprintReader? {
        return StandInFingerprintReader()
    }
}
