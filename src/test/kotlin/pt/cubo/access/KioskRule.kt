package pt.cubo.access

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import pt.cubo.access.device.DeviceSession
import pt.cubo.access.stubs.FakeAndroidKeyStore
import pt.cubo.access.stubs.HubStandIn
import pt.cubo.access.ui.t

/** The hub stand-in and the camera folder, set up (and the tablet paired) before MainActivity starts. */
class KioskRule(private val paired: Boolean = true, private val setup: HubStandIn.() -> Unit = {}) : ExternalResource() {
    val hub = HubStandIn()
    val camera: File = Files.createTempDirectory("camera").toFile()
    val ui = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain get() = RuleChain.outerRule(this).around(ui)

    override fun before() {
        FakeAndroidKeyStore.install()
        hub.start()
        System.setProperty("cubo.hub", hub.url)
        System.setProperty("cubo.camera", camera.path)
        System.clearProperty("cubo.finger")
        hub.addEmployee("e1", "Ana Silva", number = "1001", qr = "QR-ANA")
        hub.setup()
        if (paired) DeviceSession(ApplicationProvider.getApplicationContext()).run {
            registerPairing()
            hub.approve(hub.pendingCodes().single())
            poll()
        }
    }

    override fun after() {
        hub.close()
        camera.deleteRecursively()
    }

    fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String, timeoutMs: Long = 15_000) = ui.waitUntil(timeoutMs) { shows(text) }

    fun tap(key: String) = ui.onNodeWithText(t(key)).performClick()

    /** An entry punch by number, from the home screen once the hub's options are in. */
    fun punchNumber(number: String) {
        await("Cubo Demo")
        tap("tap_register")
        tap("entry")
        tap("number")
        await(t("type_number"))
        ui.onNode(hasSetTextAction()).performTextInput(number)
        tap("confirm")
    }

    /** An enrolment code typed in, from the home screen once the hub's options are in. */
    fun enterCode(code: String) {
        await("Cubo Demo")
        tap("enroll_face")
        await(t("enroll_code_title"))
        ui.onNode(hasSetTextAction()).performTextInput(code)
        tap("continue")
    }

    /** The camera's frames from now on: [count] JPEGs of [draw] on a plain background (none: nobody in front). */
    fun frames(count: Int, draw: (Canvas, Int) -> Unit = { _, _ -> }) {
        camera.listFiles()?.forEach { it.delete() }
        repeat(count) { i -> File(camera, "f$i.jpg").writeBytes(picture(Color.rgb(240, 240, 240)) { draw(it, i) }) }
    }
}

/** A 320x240 JPEG of [draw] on [background]. */
fun picture(background: Int, draw: (Canvas) -> Unit): ByteArray {
    val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply { drawColor(background); draw(this) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}

/** A drawn face: [skin] oval with [eyes], moved by [shift] pixels. */
fun face(canvas: Canvas, skin: Int, eyes: Int, shift: Int = 0) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawOval(110f + shift, 50f, 210f + shift, 190f, paint.apply { color = skin })
    paint.color = eyes
    canvas.drawCircle(140f + shift, 100f, 10f, paint)
    canvas.drawCircle(180f + shift, 100f, 10f, paint)
    canvas.drawRect(140f + shift, 150f, 180f + shift, 160f, paint)
}
