package pt.cubo.access.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Holds the arguments so KioskChromeContent can be invoked later as a composable lambda.
 */
class KioskChromeLambda34(
    private val title: String,
    private val subtitle: String,
    private val caption: String,
    private val footer: String,
    private val selected: Boolean,
    private val image: ImageBitmap?,
    private val label: String,
    private val active: Boolean,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Function2<Composer, Int, Any?> {
    /**
     * p1 and p2 are passed through unchanged as the last two arguments.
     */
    public override fun invoke(p1: Composer,p2: Int): Any? {
        return KioskChromeContent(title,subtitle,caption,footer,selected,image,label,active,width,height,padding,p1,p2)
    }
}
