package pt.cubo.access.device

/** O que o leitor devolve a uma leitura ou a um registo. */
sealed class FingerprintResult {
    /** A impressão lida pertence a um trabalhador registado no leitor. */
    data class Match(val employeeId: String, val displayName: String) : FingerprintResult()

    /** Havia um dedo, mas não corresponde a ninguém registado. */
    data object NoMatch : FingerprintResult()

    /** O registo ficou guardado no leitor. */
    data object Enrolled : FingerprintResult()

    /** Ninguém encostou o dedo a tempo. */
    data object Timeout : FingerprintResult()

    /** O leitor falhou; [message] é o texto a mostrar. */
    data class Failed(val message: String) : FingerprintResult()
}
