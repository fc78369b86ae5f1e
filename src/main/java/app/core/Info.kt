/*
 * A plain value type pairing a numeric code with a name and notes.
 */
package app.core

data class Info(val code: Int, val name: String, val notes: String)
