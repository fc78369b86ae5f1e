/*
 * Holds a fixed catalogue of hazard types and resolves an id to its type through a map built once
 * from the list.
 */
package app.core

object HazardTypes {
    @JvmField
    val hazardTypes: List<HazardType> = listOf(
        HazardType("ice", "Гололёд", "\u2744\uFE0F", 0xFF29B6F6),
        HazardType("animals", "Звери", "🦌", 0xFF8D6E63),
        HazardType("roadworks", "Ремонт", "🚧", 0xFFFF9800),
        HazardType("accident", "ДТП", "💥", 0xFFE53935),
        HazardType("pothole", "Яма", "\uD83D\uDD73\uFE0F", 0xFF7E57C2),
        HazardType("obstacle", "Препятствие", "\u26A0\uFE0F", 0xFFFFC107),
        HazardType("fog", "Туман", "\uD83C\uDF2B\uFE0F", 0xFF90A4AE),
        HazardType("stalled", "Стоит машина", "🚗", 0xFFEC407A),
    )

    /**
     * If two entries shared an id, associateBy would keep the later one.
     */
    val hazardsById = hazardTypes.associateBy { it.id }

    @JvmStatic
    fun getHazardType(id: String): HazardType {
        // An unknown id, for example "snow", yields a gray type whose id and name are both "snow".
        // It is not cached, so each call builds a new one.
        return hazardsById[id] ?: HazardType(id, id, "❗", 0xFF9E9E9E)
    }

    val all get() = hazardTypes
    fun byId(id: String) = getHazardType(id)
}
