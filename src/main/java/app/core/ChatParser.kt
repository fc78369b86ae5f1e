package app.core

import org.json.JSONObject

/** JSON сообщения чата → ChatItem. */
object ChatParser {
    fun parseItem(o: JSONObject) = ChatItem(
        o.getLong("id"), o.optString("ch"), o.optString("from"), o.optLong("uid"),
        o.optString("kind"), o.optString("text"), o.optDouble("dur", 0.0), o.optString("audio"),
        o.optLong("ts"), o.optBoolean("mine"), o.optInt("dist"),
    )
}
