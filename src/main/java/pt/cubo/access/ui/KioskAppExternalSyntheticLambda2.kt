package pt.cubo.access.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

/**
 * Holds the sixteen values that onFaceCaptured receives in field order. The new capture is passed
 * last, so field order must match that function's parameters.
 */
class KioskAppExternalSyntheticLambda2(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: DeviceSession,
    @JvmField val `f$7`: MutableIntState,
    @JvmField val `f$8`: OfflineQueue,
    @JvmField val `f$9`: String,
    @JvmField val `f$10`: TabletOptions,
    @JvmField val `f$11`: Context,
    @JvmField val `f$12`: MutableIntState,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableIntState,
    @JvmField val `f$15`: MutableIntState,
) : (CapturedFace) -> Any? {

    override fun invoke(capture: CapturedFace): Any? {
        return onFaceCaptured(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, capture)
    }
}
