/*
 * Robolectric tests showing that the hub's options shape the home screen. These include the
 * organisation name, a clock in the Tokyo time zone, the winter palette, an exit-only gate, and
 * offering a number but not a face. The tests also cover the weather line, the worker notice with
 * its controller, and storing the chosen language.
 */
package pt.cubo.access

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.cubo.access.stubs.WeatherStandIn
import pt.cubo.access.ui.LivePalette
import pt.cubo.access.ui.appLang
import pt.cubo.access.ui.seasons
import pt.cubo.access.ui.t

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * The test later expects the "rain" label and 18°. Code 61 falls in the 61..67 rain range of
     * `weatherLabel`.
     */
    private val weather = WeatherStandIn(18.7, 61).start()
    private val kiosk = KioskRule {
        System.setProperty("cubo.weather", weather.url)
        // A Tokyo time zone makes the clock check use Tokyo time rather than the host's.
        config.put("organizationName", "Padaria Sol").put("timezone", "Asia/Tokyo").put("theme", "winter")
            .put("methods", JSONObject().put("pin", true).put("face", false))
            .put("notice", JSONObject().put("text", "Dados tratados para a assiduidade.").put("controller", "Padaria Sol, Lda"))
        // With the gate set to EXIT, register offers exit but not entry.
        config.getJSONObject("device").put("gate", "EXIT")
        config.getJSONObject("kiosk").put("weather", true).put("placeName", "Lisboa")
    }
    @get:Rule val rules = kiosk.chain

    @Test fun appliesTheHubsOptionsToTheHomeScreen() {
        kiosk.await("Padaria Sol")
        val tokyo = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.ofPattern("HH:mm"))
        assertTrue(kiosk.shows(tokyo) && kiosk.shows(t("tap_screen")))
        // The theme "winter" selects that entry of `seasons` as the live palette.
        assertEquals(seasons["winter"], LivePalette.current)
        assertTrue(kiosk.hub.heartbeats > 0)
        kiosk.tap("tap_register")
        kiosk.await(t("exit"))
        assertFalse(kiosk.shows(t("entry")))
        kiosk.tap("exit")
        kiosk.await(t("how_confirm"))
        // With pin on and face off, only the number method is offered.
        assertTrue(kiosk.shows(t("number")) && !kiosk.shows(t("face")))
    }

    @Test fun showsTheWeatherOfThePlace() {
        // The place name, the weather label and the temperature are joined by two spaces each.
        kiosk.await("Lisboa  ${t("rain")}  18°")
        weather.close()
    }

    @Test fun showsTheWorkerInformation() {
        kiosk.await(t("your_data"))
        kiosk.tap("your_data")
        kiosk.await("Dados tratados para a assiduidade.")
        // The controller's name follows its label directly, as `noticeCopy` builds it.
        assertTrue(kiosk.shows(t("worker_info")) && kiosk.shows(t("controller") + "Padaria Sol, Lda"))
    }

    @Test fun choosesTheLanguage() {
        kiosk.await(t("language"))
        kiosk.tap("language")
        kiosk.await(t("language_title"))
        kiosk.tap("lang_en")
        kiosk.await(t("tap_register"))
        assertFalse(kiosk.shows(t("language_title")))
        // The chosen language is kept in the "pontoy" preferences under "lang".
        assertEquals(appLang(), kiosk.ui.activity.getSharedPreferences("pontoy", 0).getString("lang", null))
    }
}
