package pt.cubo.access.ui

import androidx.compose.runtime.Composer

/**
 * Holds the eighteen values handed to KioskHomeContent, which receives them in field order
 * followed by the composer and changed flags; reordering fields shifts every argument.
 */
class KioskHomeScreen(
    private val headline: String,
    private val hint: String,
    private val pendingLabel: String,
    private val weather: String,
    private val update: String,
    private val onTap: () -> Unit,
    private val onYourData: () -> Unit,
    private val pending: Int,
    private val onEnroll: () -> Unit,
    private val onLanguage: () -> Unit,
    private val onAdmin: () -> Unit,
    private val onTouch: () -> Unit,
    private val offline: Boolean,
    private val message: String,
    private val onMessageSeen: () -> Unit,
    private val background: Int,
    private val accent: Int,
    private val ink: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        return KioskHomeContent(headline, hint, pendingLabel, weather, update, onTap, onYourData, pending, onEnroll, onLanguage, onAdmin, onTouch, offline, message, onMessageSeen, background, accent, ink, composer, changed)
    }
}
