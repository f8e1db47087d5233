package pt.cubo.access.ui

import androidx.compose.runtime.Composer

/**
 * Holds the eighteen values handed to restartKioskScreen, which receives them in field order
 * followed by the composer and changed flags; reordering fields shifts every argument.
 */
class KioskAppExternalSyntheticLambda10(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Int,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: String,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        return restartKioskScreen(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, changed)
    }
}
