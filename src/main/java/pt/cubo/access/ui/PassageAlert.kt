/*
 * Shows a captured passage photo while uploading it, then returns by itself. The image bytes are
 * decoded once per photo. A launched effect posts the same bytes as multipart on the IO dispatcher
 * and reads an "id" from the reply. The status text moves from saving to saved or local. After a
 * ten-second pause the effect calls onDone, which the back button can also call.
 */
package pt.cubo.access.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pt.cubo.access.device.DeviceSession

@Composable
fun MissedReading(session: DeviceSession, photo: ByteArray, onDone: () -> Unit) {
    val status = remember { mutableStateOf(t("passage_saving")) }
    // Yields null when the bytes do not decode, and then the sheet shows no image.
    val bitmap = remember(photo) { BitmapFactory.decodeByteArray(photo, 0, photo.size)?.asImageBitmap() }

    LaunchedEffect(photo) {
        val id = withContext(Dispatchers.IO) {
            // Any exception thrown by the upload, or a reply without a usable id, ends up as null
            // or blank, which shows the local status.
            runCatching { session.postMultipart("/api/v1/device/passage-alerts", photo).optString("id") }.getOrNull()
        }
        status.value = if (id.isNullOrBlank()) t("passage_local") else t("passage_saved")
        delay(10_000)
        onDone()
    }

    KioskSheet(t("passage_kicker"), t("passage_title")) {
        bitmap?.let {
            Image(
                it,
                contentDescription = t("passage_photo"),
                contentScale = ContentScale.Fit,
                modifier = Modifier.padding(top = 22.dp).height(280.dp).clip(RoundedCornerShape(20.dp)),
            )
        }
        // The colour is chosen by comparing the shown text with the translated strings: saved
        // gives mint, local gives amber, and anything else, including the initial saving text,
        // gives mist.
        StatusChip(status.value, if (status.value == t("passage_saved")) mint else if (status.value == t("passage_local")) amber else mist, Modifier.padding(top = 20.dp))
        KioskButton(t("back"), onDone, Modifier.padding(top = 26.dp).fillMaxWidth(0.5f))
    }
}
