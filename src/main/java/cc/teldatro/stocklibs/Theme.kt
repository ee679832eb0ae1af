package cc.teldatro.stocklibs

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Market colours of a skin: rise / fall (A-share style, red up), brand, price line, moving averages. */
data class StockColors(
    val up: Color,
    val down: Color,
    val flat: Color,
    val brand: Color,
    val line: Color,
    val ma5: Color,
    val ma10: Color,
    val ma20: Color,
)

fun stockColors(skin: Skin): StockColors = when (skin) {
    Skin.Ink -> StockColors(Color(0xFFF0524F), Color(0xFF2BB673), Color(0xFFB4BCC8), Color(0xFFE8B04A),
        Color(0xFF5AA9FF), Color(0xFFF5D76E), Color(0xFFE879F9), Color(0xFF38BDF8))
    Skin.Light -> StockColors(Color(0xFFD92D20), Color(0xFF0E9F5A), Color(0xFF5B6472), Color(0xFFB7791F),
        Color(0xFF1D6FE0), Color(0xFFCA8A04), Color(0xFFA21CAF), Color(0xFF0284C7))
    Skin.Contrast -> StockColors(Color(0xFFFF4040), Color(0xFF00E676), Color(0xFFFFFFFF), Color(0xFFFFD400),
        Color(0xFF40C4FF), Color(0xFFFFEB3B), Color(0xFFFF6EFF), Color(0xFF00E5FF))
}

val LocalStockColors: ProvidableCompositionLocal<StockColors> = staticCompositionLocalOf { stockColors(Skin.Ink) }

/** Material colour scheme of each skin. */
fun skinSchemes(): Map<Skin, ColorScheme> = mapOf(
    Skin.Ink to darkColorScheme(
        primary = Color(0xFFE8B04A), onPrimary = Color(0xFF1A1405),
        background = Color(0xFF10151C), onBackground = Color(0xFFE6EAF0),
        surface = Color(0xFF18202A), onSurface = Color(0xFFE6EAF0),
        surfaceVariant = Color(0xFF222C38), onSurfaceVariant = Color(0xFF98A3B3),
        outline = Color(0xFF2E3A48),
    ),
    Skin.Light to lightColorScheme(
        primary = Color(0xFF1D4ED8), onPrimary = Color.White,
        background = Color(0xFFF4F6FA), onBackground = Color(0xFF111827),
        surface = Color.White, onSurface = Color(0xFF111827),
        surfaceVariant = Color(0xFFE8ECF2), onSurfaceVariant = Color(0xFF5B6472),
        outline = Color(0xFFD5DBE5),
    ),
    Skin.Contrast to darkColorScheme(
        primary = Color(0xFFFFD400), onPrimary = Color.Black,
        background = Color.Black, onBackground = Color.White,
        surface = Color(0xFF0A0A0A), onSurface = Color.White,
        surfaceVariant = Color(0xFF1C1C1C), onSurfaceVariant = Color(0xFFE0E0E0),
        outline = Color(0xFF8A8A8A),
    ),
)
