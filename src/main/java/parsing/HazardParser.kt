package parsing

import app.core.Hazard
import org.json.JSONObject

/** JSON отметки с сервера → Hazard. Без id или координат — исключение. */
object HazardParser {
    fun parseHazard(o: JSONObject) = Hazard(
        o.getLong("id"), o.optString("type"), o.getDouble("lat"), o.getDouble("lon"),
        o.optLong("created"), o.optLong("expires"), o.optInt("yes"), o.optInt("no"),
        o.optString("status"), o.optBoolean("mine"), o.optString("my_vote"),
    )
}
