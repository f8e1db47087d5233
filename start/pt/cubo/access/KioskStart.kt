// The start: MainActivity under Robolectric (the Android host here), with the hub and weather stand-ins.
// Approves the pairing code through the hub's panel side, lets the kiosk run on (`cubo.run` seconds,
// 20 by default) and writes a PNG of each screen it reaches to target/screens/.
// Run: mvn -q test -Dtest=KioskStart   (a camera folder: add -Dcubo.camera=/path/to/jpegs)
package pt.cubo.access

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.stubs.FakeAndroidKeyStore
import pt.cubo.access.stubs.HubStandIn
import pt.cubo.access.stubs.WeatherStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {
    @Test fun run() {
        FakeAndroidKeyStore.install()
        val hub = HubStandIn().start()
        val weather = WeatherStandIn(19.0, 2).start()
        System.setProperty("cubo.hub", hub.url)
        System.setProperty("cubo.weather", weather.url)
        hub.config.getJSONObject("kiosk").put("weather", true).put("placeName", "Lisboa")
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var last: Bitmap? = null
        repeat(System.getProperty("cubo.run", "20").toInt() * 5) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            hub.pendingCodes().forEach(hub::approve)
            val decor = window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
            if (last?.sameAs(shot) != true) {
                File(screens, "screen-${screens.list()!!.size + 1}.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                last = shot
            }
        }
        hub.close()
        weather.close()
    }
}
