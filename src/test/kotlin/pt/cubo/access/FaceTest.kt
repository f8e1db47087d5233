/*
 * Robolectric tests of punching with the camera. Employee e3 is enrolled with the picture `ana`.
 * Frames drawn in the same colours punch an exit for e3 with a confidence at or above the hub's
 * face threshold. Frames in other colours end in `face_unknown` with no punch. A drawn QR code for
 * "QR-ANA" punches for e1.
 */
package pt.cubo.access

import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {
    /**
     * This picture holds the face colours that the matching test draws again in its frames.
     */
    private val ana = picture(Color.rgb(240, 240, 240)) { face(it, Color.rgb(230, 180, 140), Color.rgb(40, 40, 120)) }
    private val kiosk = KioskRule { addEmployee("e3", "Joana Reis", faces = listOf(ana)) }
    @get:Rule val rules = kiosk.chain

    /**
     * Each punch waits until the organisation name is shown, then taps register, then exit, then
     * the chosen method.
     */
    private fun punchWith(method: String) {
        kiosk.await("Cubo Demo")
        kiosk.tap("tap_register")
        kiosk.tap("exit")
        kiosk.tap(method)
    }

    @Test fun punchesAnEnrolledFace() {
        // The frames are set before the punch flow starts.
        kiosk.frames(4) { c, i -> face(c, Color.rgb(230, 180, 140), Color.rgb(40, 40, 120), shift = i * 3) }
        punchWith("face")
        kiosk.await("Joana Reis")
        assertTrue(kiosk.shows(t("exit_saved")))
        val punch = kiosk.hub.punches.single()
        assertEquals("e3" to "EXIT", punch.getString("employeeId") to punch.getString("action"))
        // A face punch's confidence is the hub's match score, so it has to reach `faceThreshold`.
        assertTrue(punch.getDouble("confidence") >= kiosk.hub.faceThreshold)
    }

    @Test fun refusesAnUnknownFaceAfterTwoTries() {
        // The skin and eye colours differ from the enrolled picture, so no one is matched.
        kiosk.frames(4) { c, i -> face(c, Color.rgb(60, 140, 60), Color.rgb(250, 250, 0), shift = i * 3) }
        punchWith("face")
        kiosk.await(t("face_unknown"))
        assertTrue(kiosk.hub.punches.isEmpty())
    }

    @Test fun punchesAScannedQrCode() {
        // A 200 × 200 module matrix is drawn one 1-pixel rectangle per set module, shifted to
        // start at (60, 20).
        val matrix = QRCodeWriter().encode("QR-ANA", BarcodeFormat.QR_CODE, 200, 200)
        kiosk.frames(1) { c, _ ->
            val paint = android.graphics.Paint().apply { color = Color.BLACK }
            for (x in 0 until 200) for (y in 0 until 200) if (matrix[x, y]) c.drawRect(60f + x, 20f + y, 61f + x, 21f + y, paint)
        }
        punchWith("qr")
        kiosk.await("Ana Silva")
        // The QR value resolves to e1, Ana Silva, not to e3, whose picture is named `ana`.
        assertEquals("e1", kiosk.hub.punches.single().getString("employeeId"))
    }
}
