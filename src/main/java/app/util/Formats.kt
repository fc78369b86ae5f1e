package app.util

import java.util.Locale

object Formats {
    /**
     * The distance rule of the report card: from 1000 m up, km with one decimal (1530 → "1.5 км");
     * below that, whole meters. A negative distance (no GPS fix) gives "", so callers can drop it.
     */
    fun formatDistance(meters: Int): String = when {
        meters < 0 -> ""
        meters >= 1000 -> String.format(Locale.ROOT, "%.1f км", meters / 1000.0f)
        else -> "$meters м"
    }
}
