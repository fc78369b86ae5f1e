/*
 * Holds a message text and a nullable cid named undoCid.
 */
package app.core

data class UiMsg(val text: String, val undoCid: String?)
