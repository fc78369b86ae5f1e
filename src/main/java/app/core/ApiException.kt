/*
 * Exception that carries a numeric code alongside its message.
 */
package app.core

class ApiException(val code: Int, msg: String) : Exception(msg)
