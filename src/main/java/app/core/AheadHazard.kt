/*
 * Pairs a hazard with an integer distance; report and distance alias both.
 */
package app.core

data class AheadHazard(val hazard: Hazard, val dist: Int) {
    val report get() = hazard
    val distance get() = dist
    override fun toString(): String = "Ahead(hazard=$hazard, dist=$dist)"
}
