// Stand-in for the app's server (the real one cannot be had): the stub's in-memory records.
package stub.server

import okhttp3.WebSocket
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A REST failure: the reply is [code] with body `{"error": message}`. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One device or account. Times in milliseconds, as the stub's clock gives them. */
class User(val id: Long) {
    var device: JSONObject? = null
    /** "" (anonymous), "email" or "google". */
    var method = ""
    var email = ""
    var googleName = ""
    var nick = ""
    var lat = 0.0
    var lon = 0.0
    var spd = 0.0
    /** Time of the last `pos`; 0 = none yet. */
    var posAt = 0L
    /** Recent fixes (lat, lon, time ms) of the last 10 minutes, for the vote distance check. */
    val track = ArrayDeque<DoubleArray>()
    var reports = 0
    var confirmed = 0
    var removed = 0
    val reportTimes = ArrayDeque<Long>()
    val reportCids = HashMap<String, Long>()
    val chatCids = HashSet<String>()
    /** Fast-car episode id while this driver is fast (0 = not), and who was told about it. */
    var fastId = 0L
    val fastTo = HashSet<Long>()

    val account get() = method.isNotEmpty()
    val trust get() = confirmed - removed
    val name
        get() = when {
            nick.isNotEmpty() -> nick
            googleName.isNotEmpty() -> googleName
            email.isNotEmpty() -> email.substringBefore('@')
            else -> "Водитель $id"
        }
}

/** A hazard mark. Times in epoch seconds. */
class Hazard(
    val id: Long, val type: String, val lat: Double, val lon: Double, val created: Long, var expires: Long,
    val author: Long, val trusted: Boolean
) {
    /** Vote per user: true = yes; a merged report is a yes vote listed in [merged] too. */
    val votes = HashMap<Long, Boolean>()
    val merged = HashSet<Long>()
    /** Whether the author's `confirmed` count already got this hazard. */
    var counted = false

    val yes get() = votes.values.count { it }
    val no get() = votes.values.count { !it }
    val ok get() = trusted || votes.any { it.value && it.key != author }

    fun json(uid: Long): JSONObject = JSONObject().put("id", id).put("type", type).put("lat", lat).put("lon", lon)
        .put("created", created).put("expires", expires).put("yes", yes).put("no", no)
        .put("status", if (ok) "ok" else "new").put("mine", author == uid)
        .put("my_vote", when (votes[uid]) { true -> "yes"; false -> "no"; null -> "" })
}

/** A help request. Times in epoch seconds. */
class Help(
    val id: Long, val kind: String, val lat: Double, val lon: Double, val created: Long, val expires: Long,
    val owner: User
) {
    val responders = LinkedHashSet<User>()
    /** Users that were sent this help and must get its `help_del`. */
    val holders = HashSet<User>()

    fun json(u: User): JSONObject = JSONObject().put("id", id).put("kind", kind).put("lat", lat).put("lon", lon)
        .put("created", created).put("expires", expires).put("name", owner.name)
        .put("responders", org.json.JSONArray().apply { responders.forEach { put(it.name) } })
        .put("mine", owner === u).put("responding", u in responders)
}

/** A chat item, text or voice; [lat]/[lon] = the sender's position when sent. */
class Chat(
    val id: Long, val ch: String, val uid: Long, val from: String, val kind: String, val text: String,
    val dur: Double, val ts: Long, val lat: Double, val lon: Double
) {
    fun json(u: User): JSONObject = JSONObject().put("id", id).put("ch", ch).put("from", from).put("uid", uid)
        .put("kind", kind).put("text", text).put("dur", dur)
        .put("audio", if (kind == "voice") "/v1/radio/$id" else "").put("ts", ts).put("mine", uid == u.id)
        .put("dist", if (u.posAt > 0) distance(lat, lon, u.lat, u.lon).toInt() else 0)
}

/** One open WebSocket of a user, tuned to [ch]. */
class Session(val ws: WebSocket, val user: User) {
    var ch = "near"
    fun send(o: JSONObject) = ws.send(o.toString())
}

/** Great-circle distance in metres. */
fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = Math.PI / 180
    val a = sin((lat2 - lat1) * r / 2).let { it * it } +
        cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
