/*
 * Takes a value from a settings control and writes it into one shared Compose state, with mode
 * choosing how the value is cast, trimmed or saved. Modes 1 to 6 take a Boolean and also save it
 * in AppPrefs under a fixed key. Mode 0 takes a JSONObject, modes 8, 9 and the default take a Long
 * or Float, and the string modes only cap or filter the text. A value of the wrong type makes the
 * cast throw ClassCastException before state changes.
 */
package app.core

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SettingsUpdater(
	private val state: MutableState<Any?>,
	private val mode: Int,
) : (Any?) -> Unit {
	override fun invoke(obj: Any?) {
		var x = obj
		when (mode) {
			0 -> {
				state.value = x as JSONObject
				return Unit
			}
			1 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("ask_votes", x).apply()
				return Unit
			}
			2 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("radio_on", x).apply()
				return Unit
			}
			3 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("read_chat", x).apply()
				return Unit
			}
			4 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("help_alerts", x).apply()
				return Unit
			}
			5 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("fast_alerts", x).apply()
				return Unit
			}
			6 -> {
				state.value = x as Boolean
				AppPrefs.sp.edit().putBoolean("voice_on", x).apply()
				return Unit
			}
			7 -> {
				// Text longer than 20 characters is cut to the first 20; shorter text is kept as
				// it is.
				state.value = (x as String).take(20)
				return Unit
			}
			8 -> {
				state.value = x as Long
				return Unit
			}
			9 -> {
				state.value = x as Float
				return Unit
			}
			10 -> {
				// Keeps only digit characters, then caps the result at six: "a1b2c3d4e5f6g7"
				// becomes "1234567" and then "123456"; input with no digits gives an empty string.
				val digits = StringBuilder()
				val length = (x as String).length
				var index = 0
				while (index < length) {
					val ch = x.get(index)
					// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
					if (Character.isDigit(ch)) {
						digits.append(ch)
					}
					index++
				}
				val digitString = digits.toString()
				state.value = digitString.take(6)
				return Unit
			}
			11 -> {
				state.value = (x as String).take(300)
				return Unit
			}
			12 -> {
				// Same digit filter as mode 10 but capped at two: "x9y8z7" becomes "987" and then
				// "98".
				val digits = StringBuilder()
				val length = (x as String).length
				var index = 0
				while (index < length) {
					val ch = x.get(index)
					if (Character.isDigit(ch)) {
						digits.append(ch)
					}
					index++
				}
				val digitString = digits.toString()
				val limited = digitString.take(2)
				state.value = limited
				return Unit
			}
			else -> {
				state.value = x as Float
				return Unit
			}
		}
	}
}
