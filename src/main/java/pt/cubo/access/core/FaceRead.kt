package pt.cubo.access.core

/** Uma leitura de reconhecimento facial. */
data class FaceRead(
    val employeeId: String?, // melhor candidata (null = sem face/colaborador)
    val score: Double,       // melhor similaridade
    val secondScore: Double, // segunda melhor (ambiguidade); negativo se não houver outra
    val framesAgree: Boolean, // leituras concordam na mesma pessoa (estabilidade)
) {
    /**
     * With no second candidate, gap is 1.0; e.g. 0.82 against 0.70 gives 0.12.
     */
    val gap: Double get() = if (secondScore < 0) 1.0 else score - secondScore
}
