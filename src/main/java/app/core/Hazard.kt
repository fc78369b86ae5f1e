/*
 * Holds one hazard report: position, timestamps, yes/no vote counts, status and the user's
 * optional vote.
 */
package app.core

data class Hazard(val id: Long, val type: String, val lat: Double, val lon: Double,
                  val created: Long, val expires: Long, val yes: Int, val no: Int,
                  val status: String, val mine: Boolean, val myVote: String) {
    /** Время отметки (эпоха, секунды) — то же, что created. */
    val time: Long get() = created
}
