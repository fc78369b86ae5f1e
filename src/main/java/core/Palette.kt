package core

import androidx.compose.ui.graphics.Color

/**
 * The app's colours: a dark map chrome with white text. The other colour holders (ColorPalette,
 * AppUtil) point here. The getters keep plain names so the Java pieces can read them as
 * `Palette.red()` (a packed colour long).
 */
object Palette {
    @get:JvmStatic @get:JvmName("background") val background = Color(0xFF121417)
    @get:JvmStatic @get:JvmName("card") val card = Color(0xFF23272E)
    @get:JvmStatic @get:JvmName("muted") val muted = Color(0xFFC5CAD3)
    @get:JvmStatic @get:JvmName("hint") val hint = Color(0xFF8C939E)
    @get:JvmStatic @get:JvmName("accent") val accent = Color(0xFF2F80ED)
    @get:JvmStatic @get:JvmName("amber") val amber = Color(0xFFFFB300)
    @get:JvmStatic @get:JvmName("red") val red = Color(0xFFE53935)
    @get:JvmStatic @get:JvmName("green") val green = Color(0xFF4CAF50)
}
