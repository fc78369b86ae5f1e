/*
 * Describes a hazard category with a title, an emoji and a color value.
 */
package app.core

data class HazardType(val id: String, val title: String, val emoji: String, val color: Long) {
    val icon get() = emoji
    val name get() = title
    override fun toString(): String = "HType(id=$id, title=$title, emoji=$emoji, color=$color)"
}
