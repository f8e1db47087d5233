/*
 * Packs eleven display values into a (Composer, Int) function object that, when invoked, hands
 * them all to KioskChromeContent and returns whatever it returns.
 */
package pt.cubo.access.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Arguments go to KioskChromeContent by position in declaration order, so reordering these fields
 * shifts every argument.
 */
class KioskChrome(
    private val organization: String,
    private val greeting: String,
    private val clock: String,
    private val date: String,
    private val offline: Boolean,
    private val logo: ImageBitmap?,
    private val offlineLabel: String,
    private val paired: Boolean,
    private val logoWidth: Int,
    private val logoHeight: Int,
    private val padding: Int
) : (Composer, Int) -> Any? {
    /**
     * The composer and changed flags are passed through unchanged as the last two arguments.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return KioskChromeContent(organization, greeting, clock, date, offline, logo, offlineLabel, paired, logoWidth, logoHeight, padding, composer, changed)
    }
}
