/*
 * Draws the kiosk's home screen and its top bar, and turns hub data into display text. Each
 * composing function builds a `@Composable` lambda and casts it to `(Composer, Int) -> Unit`. It
 * then calls that lambda straight away with the composer and changed flags it was given, and
 * returns `Unit`. That lets the holder classes `KioskHomeScreen` and `KioskChrome` pass them
 * through their `invoke`. `weatherLabel` maps a WMO weather code to copy through `t`, and
 * `noticeCopy` reads the worker notice out of the hub's config JSON.
 */
package pt.cubo.access.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Composes the home screen into [composer]: the call to punch, the weather, the queue, an update
 * in progress, the last message and the doors to the other jobs, in the palette's colours.
 */
@Suppress("LongParameterList", "UNCHECKED_CAST")
fun KioskHomeContent(
    headline: String,
    hint: String,
    pendingLabel: String,
    weather: String,
    update: String,
    onTap: () -> Unit,
    onYourData: () -> Unit,
    pending: Int,
    onEnroll: () -> Unit,
    onLanguage: () -> Unit,
    onAdmin: () -> Unit,
    onTouch: () -> Unit,
    offline: Boolean,
    message: String,
    onMessageSeen: () -> Unit,
    background: Int,
    accent: Int,
    ink: Int,
    composer: Composer,
    changed: Int,
): Any? {
    // The whole screen is built inside this lambda, and the cast at the end runs it with the
    // caller's composer rather than from a call site of its own. A single `Unit` stands for any
    // lambda argument the holder passes, since `pointerInput(Unit)` never restarts its gesture
    // loop on recomposition.
    val content: @Composable () -> Unit = {
        val text = TextStyle(Color(ink), 22.sp)
        Column(
            Modifier.fillMaxSize().background(Color(background)).pointerInput(Unit) {
                // Watching the `Initial` pass sees each first finger-down before any child handles
                // it, and the event is not consumed. So `onTouch` runs on every touch anywhere on
                // the screen, and the tapped child still gets its own click.
                awaitEachGesture { awaitFirstDown(pass = PointerEventPass.Initial); onTouch() }
            }.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // `weight(1f)` gives this column all the height the button row leaves. That makes the
            // whole upper area the tap target for `onTap`.
            Column(
                Modifier.fillMaxWidth().weight(1f).clickable { onTap() },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A blank message draws nothing. Otherwise the chip sits above the headline, and
                // tapping it reports the message as seen.
                if (message.isNotBlank()) StatusChip(message, amber, Modifier.clickable { onMessageSeen() })
                BasicText(headline, Modifier.padding(top = 24.dp), style = TextStyle(Color(accent), 44.sp, FontWeight.Bold))
                BasicText(hint, Modifier.padding(top = 12.dp), style = text)
                if (weather.isNotBlank()) BasicText(weather, Modifier.padding(top = 24.dp), style = text)
                // The queue chip shows only when `pending` is above zero, so zero or a negative
                // count hides it. It is amber while offline and mist otherwise.
                if (pending > 0) StatusChip(pendingLabel, if (offline) amber else mist, Modifier.padding(top = 24.dp))
                if (update.isNotBlank()) StatusChip(update, mist, Modifier.padding(top = 12.dp))
            }
            // Labels are looked up through `t` each time this composes, so a language change shows
            // on the next recomposition.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                KioskButton(t("your_data"), onYourData)
                KioskButton(t("enroll_face"), onEnroll)
                KioskButton(t("language"), onLanguage)
                KioskButton(t("admin"), onAdmin)
            }
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
    // Returning `Unit` as `Any?` matches the `(Composer, Int) -> Any?` type that the holder
    // classes implement.
    return Unit
}

/**
 * Composes the top chrome into [composer]: logo, organisation, greeting, clock and date, and
 * [offlineLabel] while [offline] (the hub is unreachable).
 */
@Suppress("LongParameterList", "UNCHECKED_CAST")
fun KioskChromeContent(
    organization: String,
    greeting: String,
    clock: String,
    date: String,
    offline: Boolean,
    logo: ImageBitmap?,
    offlineLabel: String,
    paired: Boolean,
    logoWidth: Int,
    logoHeight: Int,
    padding: Int,
    composer: Composer,
    changed: Int,
): Any? {
    // Unlike the home screen, which takes colours as `Int` arguments, this bar reads its colours
    // from `LivePalette.current`.
    val content: @Composable () -> Unit = {
        val palette = LivePalette.current
        Row(
            Modifier.fillMaxWidth().background(palette.background).padding(padding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a logo there is no image and no gap. The 16 dp end padding sits inside the
            // `logoWidth` × `logoHeight` box, so it takes space from the image.
            logo?.let { Image(it, t("company_logo"), Modifier.size(logoWidth.dp, logoHeight.dp).padding(end = 16.dp)) }
            // The weighted column takes the leftover width, which pushes the offline chip and the
            // clock to the right edge.
            Column(Modifier.weight(1f)) {
                BasicText(organization, style = TextStyle(palette.ink, 26.sp, FontWeight.Bold))
                // While not paired, only the organisation name and the offline chip can show; the
                // greeting, clock and date wait for pairing.
                if (paired) BasicText(greeting, style = TextStyle(palette.ink, 18.sp))
            }
            // The offline chip does not depend on `paired`.
            if (offline) StatusChip(offlineLabel, amber, Modifier.padding(end = 16.dp))
            if (paired) Column(horizontalAlignment = Alignment.End) {
                BasicText(clock, style = TextStyle(palette.ink, 34.sp, FontWeight.Bold))
                BasicText(date, style = TextStyle(palette.ink, 16.sp))
            }
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
    return Unit
}

/** The AppCopy key of a WMO weather code. */
internal fun weatherLabel(code: Int): String = t(
    when (code) {
        // Code 2 gives "partly", 81 gives "rain", 85 gives "snow". A code outside the listed
        // ranges, such as 4 or 100, falls back to "weather".
        0 -> "clear"
        1, 2 -> "partly"
        3 -> "cloudy"
        45, 48 -> "fog"
        in 51..57 -> "drizzle"
        in 61..67, in 80..82 -> "rain"
        in 71..77, 85, 86 -> "snow"
        in 95..99 -> "storm"
        else -> "weather"
    }
)

/** The worker information the company published, with its controller; `notice_missing` without it. */
internal fun noticeCopy(config: JSONObject): String {
    // A config with no "notice" object, or with blank text, yields `notice_missing`.
    val notice = config.optJSONObject("notice")
    val text = notice?.optString("text").orEmpty()
    if (text.isBlank()) return t("notice_missing")
    val controller = notice?.optString("controller").orEmpty()
    // For text "A" and controller "B", the result is "A", a blank line, then the controller label
    // followed directly by "B" with nothing between them.
    return if (controller.isBlank()) text else "$text\n\n${t("controller")}$controller"
}
