/*
 * Holds one helper's user id, name, coordinates and distance.
 */
package app.core

data class Helper(val uid: Long, val name: String, val lat: Double, val lon: Double, val dist: Int)
