/*
 * Builds a Help from one JSON request: id, lat and lon are required and throw JSONException when
 * absent, other fields fall back to org.json defaults, and a missing responders array gives an
 * empty list.
 */
package parsing

import app.core.Help
import org.json.JSONObject

/** JSON просьбы о помощи → Help; responders — имена откликнувшихся. */
object HelpParser {
    fun parseHelp(o: JSONObject): Help {
        val names = o.optJSONArray("responders")
        val responders = (0 until (names?.length() ?: 0)).map { names!!.optString(it) }
        return Help(
            o.getLong("id"), o.optString("kind"), o.getDouble("lat"), o.getDouble("lon"),
            o.optLong("created"), o.optLong("expires"), o.optString("name"), responders,
            o.optBoolean("mine"), o.optBoolean("responding"),
        )
    }
}
