package pt.cubo.access.device

/** Abstração do leitor de impressões digitais. */
interface FingerprintReader {
    /** Nome legível da implementação activa. */
    val name: String

    /** Tenta identificar uma impressão digital já registada, até [timeoutMs]. */
    fun identify(timeoutMs: Long): FingerprintResult

    /** Regista um novo trabalhador no leitor. */
    fun enroll(employeeId: String, displayName: String, timeoutMs: Long): FingerprintResult

    /** Interrompe qualquer operação em curso. */
    fun cancel()

    /** Liberta o leitor. */
    fun close()
}
