// Stand-in for the tablet's camera and its face tracker (a device, and a tracker no served package
// gives): frames are the JPEG files of the folder that the `cubo.camera` setting names, shown in
// name order, over and over; a frame's face is the box of the pixels that differ from its background.
package pt.cubo.access.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val FRAME_MS = 120L

/** The camera preview; every frame also goes to [onFrame] with the face the tracker found in it. */
@Composable
internal fun CameraView(modifier: Modifier, onFrame: (Bitmap, FaceTrack?) -> Unit) {
    val shown = remember { mutableStateOf<Bitmap?>(null) }
    val callback = rememberUpdatedState(onFrame)
    LaunchedEffect(Unit) {
        val folder = File(System.getProperty("cubo.camera") ?: return@LaunchedEffect)
        while (true) {
            val files = folder.listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg") }.orEmpty().sortedBy { it.name }
            if (files.isEmpty()) delay(FRAME_MS)
            for (file in files) {
                // A frame removed from the folder meanwhile is skipped.
                val bytes = withContext(Dispatchers.IO) { runCatching { file.readBytes() }.getOrNull() } ?: continue
                val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                shown.value = frame
                callback.value(frame, trackFace(frame))
                delay(FRAME_MS)
            }
        }
    }
    Box(modifier.background(Color.Black)) {
        shown.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** The bounds of the pixels that differ from the top-left colour, in 0..1 of the frame; null when none do. */
internal fun trackFace(frame: Bitmap): FaceTrack? {
    val w = frame.width
    val h = frame.height
    val pixels = IntArray(w * h).also { frame.getPixels(it, 0, w, 0, 0, w, h) }
    val bg = pixels[0]
    var left = w
    var top = h
    var right = -1
    var bottom = -1
    for (y in 0 until h) for (x in 0 until w) {
        val p = pixels[y * w + x]
        val diff = abs((p shr 16 and 0xFF) - (bg shr 16 and 0xFF)) + abs((p shr 8 and 0xFF) - (bg shr 8 and 0xFF)) +
            abs((p and 0xFF) - (bg and 0xFF))
        if (diff > 60) {
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
    }
    if (right < 0) return null
    return FaceTrack(left / w.toFloat(), top / h.toFloat(), (right + 1) / w.toFloat(), (bottom + 1) / h.toFloat(), w / h.toFloat())
}
