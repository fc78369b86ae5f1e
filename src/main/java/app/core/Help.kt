/*
 * Holds one help request with its responders. displayKind shows the Russian label for kind "jump"
 * and the raw kind otherwise.
 */
package app.core

data class Help(val id: Long, val kind: String, val lat: Double, val lon: Double,
                    val created: Long, val expires: Long, val name: String, val responders: List<*>,
                    val mine: Boolean, val responding: Boolean) {
        val displayKind: String
            get() = if (kind == "jump") "прикурить" else kind
    }
