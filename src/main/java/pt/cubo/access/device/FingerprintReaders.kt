package pt.cubo.access.device

import android.content.Context

object FingerprintReaders {
    /** Nenhum leitor está disponível; devolve sempre null. */
    fun open(context: Context): FingerprintReader? {
        // Callers must handle null, since no reader is ever returned.
        return null
    }
}
