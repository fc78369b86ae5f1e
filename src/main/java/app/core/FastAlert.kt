package app.core

/** A fast car near us: [speed] in km/h, [dist] in metres, [lastSeen] on the elapsedRealtime clock. */
data class FastAlert(val id: Long, val lat: Double, val lon: Double, val speed: Int, val dist: Int, val lastSeen: Long)
