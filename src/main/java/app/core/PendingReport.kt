/*
 * Holds a report's cid, type, coordinates and time; toString prints every field.
 */
package app.core

data class PendingReport(val cid: String, val type: String, val lat: Double, val lon: Double, val at: Long) {
    override fun toString() = "Pending(cid=$cid, type=$type, lat=$lat, lon=$lon, at=$at)"
}
