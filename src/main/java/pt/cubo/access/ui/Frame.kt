/*
 * A box whose width and height are computed from its edges.
 */
package pt.cubo.access.ui

private data class Frame(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
