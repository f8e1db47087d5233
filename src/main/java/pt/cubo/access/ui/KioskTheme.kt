package pt.cubo.access.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Estados de um aviso: guardado, só local, em curso. Fundos claros para o texto escuro se ler bem. */
val mint = Color(0xFFBFEBD3)
val amber = Color(0xFFFFD98E)
val mist = Color(0xFFE1E6EC)

/** As cores com que o posto pinta o ecrã: fundo, destaque (botões) e tinta (texto). */
data class SeasonPalette(val background: Color, val accent: Color, val ink: Color)

val DefaultSeason = SeasonPalette(Color(0xFFF4F6F8), Color(0xFF1F5FA8), Color(0xFF16202B))

/** Paletas pelo nome do tema que o painel escolhe; um nome desconhecido fica na predefinida. */
internal val seasons = mapOf(
    "spring" to SeasonPalette(Color(0xFFF1F8EC), Color(0xFF3C8A3A), Color(0xFF1C2B1A)),
    "summer" to SeasonPalette(Color(0xFFFFF8E6), Color(0xFFC0661C), Color(0xFF2E2012)),
    "autumn" to SeasonPalette(Color(0xFFF8EFE8), Color(0xFF9A4A22), Color(0xFF2B1A12)),
    "winter" to SeasonPalette(Color(0xFFEAF1F8), Color(0xFF2D5C8C), Color(0xFF14202C)),
)

/** O tema pedido pela configuração, ou null quando não há nenhum. */
fun themeOf(config: JSONObject): String? = config.optString("theme").ifBlank { null }

/** Um cartão sobre o ecrã: uma linha pequena ([kicker]), um título e o conteúdo. */
@Composable
fun KioskSheet(kicker: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    val palette = LivePalette.current
    Box(Modifier.fillMaxSize().background(Color(0xCC0B1320)).clickable(enabled = false) {}, Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(28.dp)).background(palette.background).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BasicText(kicker, style = TextStyle(palette.accent, 16.sp, FontWeight.SemiBold))
            BasicText(title, Modifier.padding(top = 8.dp), style = TextStyle(palette.ink, 28.sp, FontWeight.Bold, textAlign = TextAlign.Center))
            content()
        }
    }
}

/** Uma etiqueta de estado com o fundo na cor que a distingue. */
@Composable
fun StatusChip(text: String, colour: Color, modifier: Modifier = Modifier) {
    BasicText(
        text,
        modifier.clip(RoundedCornerShape(50)).background(colour).padding(horizontal = 18.dp, vertical = 8.dp),
        style = TextStyle(Color(0xFF16202B), 18.sp),
    )
}

/** O botão do posto: fundo de destaque, texto claro. */
@Composable
fun KioskButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    BasicText(
        text,
        modifier.clip(RoundedCornerShape(18.dp)).background(LivePalette.current.accent).clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        style = TextStyle(Color.White, 20.sp, FontWeight.SemiBold, textAlign = TextAlign.Center),
    )
}
