package app.core

import core.Palette
import java.text.SimpleDateFormat
import java.util.Locale

/** Colour names the pieces use, pointing at Palette. */
object ColorPalette {
    @get:JvmStatic @get:JvmName("errorColor") val errorColor get() = Palette.red
    @get:JvmStatic @get:JvmName("accentColor") val accentColor get() = Palette.accent
    @get:JvmStatic @get:JvmName("outlineColor") val outlineColor get() = Palette.hint
}

object AppUtil {
    @get:JvmStatic @get:JvmName("mutedColor") val mutedColor get() = Palette.muted
    @get:JvmStatic @get:JvmName("colorTextSecondary") val colorTextSecondary get() = Palette.muted
    @get:JvmStatic @get:JvmName("accentColor") val accentColor get() = Palette.accent
    @get:JvmStatic @get:JvmName("buttonColor") val buttonColor get() = Palette.green

    /** Clock time of a chat message. */
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
}
