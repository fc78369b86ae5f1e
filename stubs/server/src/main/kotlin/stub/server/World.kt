// Stand-in for the app's server (the real one cannot be had): all the server's rules, in memory.
// Callers hold the lock on the World instance (StubServer does); nothing here is thread-safe by itself.
package stub.server

import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal class World(private val cfg: StubConfig, private val log: (String) -> Unit) {
    var clock: () -> Long = { System.currentTimeMillis() }
    private val random = SecureRandom()
    private var ids = 0L
    private var userIds = 0L
    private val users = HashMap<Long, User>()
    private val tokens = HashMap<String, User>()
    private val accounts = HashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val registrations = ArrayDeque<Long>()
    private val hazards = LinkedHashMap<Long, Hazard>()
    private val helps = LinkedHashMap<Long, Help>()
    private val chats = ArrayList<Chat>()
    private val clips = HashMap<Long, ByteArray>()
    private val sessions = ArrayList<Session>()

    private class Code(val code: String, val sentAt: Long) { var tries = 0 }

    private fun ms() = clock()
    private fun now() = clock() / 1000
    private fun nextId() = ++ids
    private fun newUser() = User(++userIds).also { users[it.id] = it }
    private fun obj(t: String) = JSONObject().put("t", t)

    // ---- accounts (REST) ----

    fun user(token: String?): User? = token?.let { tokens[it] }

    fun config(): JSONObject = JSONObject().put("google_client_id", cfg.googleClientId).put("email", cfg.email)
        .put("require_account", cfg.requireAccount).put("server", cfg.publicServer)

    private fun newToken(u: User): String {
        val b = ByteArray(24).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }.also { tokens[it] = u }
    }

    fun register(device: JSONObject?): String {
        val t = ms()
        while (registrations.isNotEmpty() && registrations.first() < t - 60_000) registrations.removeFirst()
        if (registrations.size >= cfg.registerPerMinute) throw ApiError(429, "Слишком много регистраций, подождите минуту")
        registrations.addLast(t)
        val u = newUser().also { it.device = device }
        log("registered device ${u.id}")
        return newToken(u)
    }

    fun emailStart(body: JSONObject) {
        if (!cfg.email) throw ApiError(403, "Вход по почте отключён")
        val email = body.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Неверный адрес почты")
        codes[email]?.let { if (ms() - it.sentAt < 60_000) throw ApiError(429, "Код уже отправлен, повторить можно через минуту") }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, ms())
        log("e-mail code for $email: $code")
    }

    fun lastCode(email: String): String? = codes[email.trim().lowercase()]?.code

    fun emailVerify(token: String?, body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val c = codes[email] ?: throw ApiError(400, "Сначала запросите код")
        if (ms() - c.sentAt > 600_000 || c.tries >= 5) {
            codes.remove(email)
            throw ApiError(400, "Код устарел, запросите новый")
        }
        if (c.code != body.optString("code").trim()) {
            c.tries++
            throw ApiError(400, "Неверный код")
        }
        codes.remove(email)
        return login(token, "email:$email", body.optJSONObject("device")) { it.method = "email"; it.email = email }
    }

    /** Google sign-in stand-in: the id_token's payload is read without checking its signature. */
    fun google(token: String?, body: JSONObject): JSONObject {
        if (cfg.googleClientId.isEmpty()) throw ApiError(403, "Вход через Google не настроен")
        val payload = try {
            JSONObject(String(Base64.getUrlDecoder().decode(body.optString("id_token").split('.')[1].trimEnd('='))))
        } catch (e: Exception) {
            throw ApiError(400, "Неверный токен Google")
        }
        val sub = payload.optString("sub")
        if (sub.isEmpty()) throw ApiError(400, "Неверный токен Google")
        val aud = payload.optString("aud")
        if (aud.isNotEmpty() && aud != cfg.googleClientId) throw ApiError(401, "Токен Google выдан другому приложению")
        return login(token, "google:$sub", body.optJSONObject("device")) {
            it.method = "google"; it.email = payload.optString("email"); it.googleName = payload.optString("name")
        }
    }

    /** A new account takes over the calling device's anonymous user; a known one gets a new token. */
    private fun login(token: String?, key: String, device: JSONObject?, fill: (User) -> Unit): JSONObject {
        val caller = user(token)
        var u = accounts[key]
        val newToken: String
        if (u == null) {
            u = if (caller != null && !caller.account) caller else newUser()
            fill(u)
            accounts[key] = u
            newToken = if (u === caller) token!! else newToken(u)
        } else newToken = newToken(u)
        if (device != null) u.device = device
        log("login $key -> user ${u.id}")
        return JSONObject().put("token", newToken).put("email", u.email).put("name", u.name)
            .put("method", u.method).put("account", true)
    }

    fun profile(u: User): JSONObject = JSONObject().put("account", u.account).put("method", u.method)
        .put("email", u.email).put("name", u.name).put("nick", u.nick).put("reports", u.reports)
        .put("confirmed", u.confirmed).put("trusted", trusted(u)).put("trust", u.trust)

    fun saveNick(u: User, body: JSONObject): JSONObject {
        val nick = body.optString("nick").trim()
        if (nick.length > 20) throw ApiError(400, "Ник не длиннее 20 знаков")
        if (nick.isNotEmpty() && users.values.any { it !== u && it.nick.equals(nick, ignoreCase = true) })
            throw ApiError(409, "Этот ник уже занят")
        u.nick = nick
        return profile(u)
    }

    private fun trusted(u: User) = u.account && u.trust >= cfg.trustedAt

    // ---- hazards, radio, version (REST) ----

    fun hazardsIn(u: User?, bbox: String?): JSONObject {
        val b = bbox?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        if (b == null || b.size != 4 || b[1] > b[3]) throw ApiError(400, "Неверная область карты")
        val items = JSONArray()
        active().filter { it.lat in b[1]..b[3] && (if (b[0] <= b[2]) it.lon in b[0]..b[2] else it.lon >= b[0] || it.lon <= b[2]) }
            .take(500).forEach { items.put(it.json(u?.id ?: 0)) }
        return JSONObject().put("items", items)
    }

    fun radio(u: User, ch: String?, dur: String?, clip: ByteArray): JSONObject {
        if (cfg.requireAccount && !u.account) throw ApiError(403, "Войдите, чтобы говорить по рации")
        if (ch == null || !validChannel(ch)) throw ApiError(400, "Неверный канал")
        val d = dur?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 && it <= 60 }
            ?: throw ApiError(400, "Неверная длительность")
        if (clip.isEmpty()) throw ApiError(400, "Пустая запись")
        if (ch == "near" && u.posAt == 0L) throw ApiError(400, "Нет координат: канал «рядом» недоступен")
        val item = Chat(nextId(), ch, u.id, u.name, "voice", "", d, now(), u.lat, u.lon)
        clips[item.id] = clip
        val heard = postChat(item)
        log("radio ${item.id} from ${u.id} on $ch: ${clip.size} bytes, heard by $heard")
        return JSONObject().put("heard", heard).put("id", item.id)
    }

    fun clip(id: Long?): ByteArray = id?.let { clips[it] } ?: throw ApiError(404, "Запись не найдена")

    fun version(): JSONObject = JSONObject().put("versionCode", cfg.updateVersionCode)
        .put("versionName", cfg.updateVersionName).put("notes", cfg.updateNotes)

    // ---- WebSocket ----

    fun open(ws: WebSocket, u: User) {
        sessions.add(Session(ws, u))
        log("user ${u.id} online (${online()} online)")
    }

    fun close(ws: WebSocket) {
        val s = sessions.find { it.ws === ws } ?: return
        sessions.remove(s)
        if (sessions.none { it.user === s.user }) {
            endFast(s.user)
            users.values.forEach { it.fastTo.remove(s.user.id) }
        }
        log("user ${s.user.id} offline (${online()} online)")
    }

    fun online() = sessions.map { it.user }.distinct().size

    fun message(ws: WebSocket, text: String) {
        val s = sessions.find { it.ws === ws } ?: return
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("t")) {
            "pos" -> pos(s, m)
            "tune" -> tune(s, m)
            "report" -> if (!needLogin(s)) report(s, m)
            "vote" -> if (!needLogin(s)) vote(s, m)
            "undo" -> if (!needLogin(s)) undo(s, m)
            "chat" -> if (!needLogin(s)) chat(s, m)
            "help" -> if (!needLogin(s)) help(s, m)
            "help_reply" -> if (!needLogin(s)) helpReply(s, m)
            "help_unreply" -> if (!needLogin(s)) helpUnreply(s, m)
            "help_cancel" -> if (!needLogin(s)) helpCancel(s, m)
        }
    }

    private fun needLogin(s: Session): Boolean {
        if (!cfg.requireAccount || s.user.account) return false
        s.send(obj("need_login").put("need_login", true).put("msg", "Войдите в аккаунт, чтобы отмечать, голосовать и писать"))
        return true
    }

    private fun toUser(u: User, o: JSONObject) = sessions.filter { it.user === u }.forEach { it.send(o) }

    private fun inCity(lat: Double, lon: Double) = cfg.towns.any { distance(lat, lon, it.lat, it.lon) <= it.radius }

    private fun radius(u: User) = if (u.posAt == 0L || inCity(u.lat, u.lon)) cfg.cityRadius else cfg.roadRadius

    private fun dist(u: User, lat: Double, lon: Double) = distance(u.lat, u.lon, lat, lon)

    /** Whether [u] has a position within its own radius of the point. */
    private fun near(u: User, lat: Double, lon: Double) = u.posAt > 0 && dist(u, lat, lon) <= radius(u)

    private fun active() = hazards.values.filter { it.expires > now() }

    private fun pos(s: Session, m: JSONObject) {
        val lat = m.optDouble("lat")
        val lon = m.optDouble("lon")
        if (lat.isNaN() || lon.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return
        val u = s.user
        u.lat = lat; u.lon = lon; u.posAt = ms()
        u.spd = m.optDouble("spd", 0.0).takeUnless { it.isNaN() } ?: 0.0
        u.track.addLast(doubleArrayOf(lat, lon, u.posAt.toDouble()))
        while (u.track.size > 300 || u.track.first()[2] < u.posAt - 600_000) u.track.removeFirst()
        val r = radius(u)
        val items = JSONArray().apply { active().filter { dist(u, it.lat, it.lon) <= r }.forEach { put(it.json(u.id)) } }
        val hs = JSONArray()
        helps.values.filter { it.owner === u || u in it.responders || dist(u, it.lat, it.lon) <= r }
            .forEach { it.holders.add(u); hs.put(it.json(u)) }
        s.send(obj("near").put("city", inCity(lat, lon)).put("radius", r).put("account", u.account)
            .put("helps", hs).put("items", items).put("trust", u.trust).put("online", online()))
        fastCheck(u)
        helps.values.filter { u in it.responders }.forEach { helperPos(u, it) }
    }

    // ---- hazards ----

    private fun hazardAudience(h: Hazard) = sessions.filter { it.user.id == h.author || near(it.user, h.lat, h.lon) }

    private fun sendUpd(h: Hazard, except: Session? = null) = hazardAudience(h).filter { it !== except }
        .forEach { it.send(obj("upd").put("item", h.json(it.user.id))) }

    private fun remove(h: Hazard) {
        hazardAudience(h).forEach { it.send(obj("del").put("id", h.id)) }
        hazards.remove(h.id)
    }

    private fun confirmCheck(h: Hazard) {
        if (!h.counted && h.votes.any { it.value && it.key != h.author }) {
            h.counted = true
            users[h.author]?.let { it.confirmed++ }
        }
    }

    private fun report(s: Session, m: JSONObject) {
        val u = s.user
        val cid = m.optString("cid")
        fun err(msg: String) { s.send(obj("report_err").put("msg", msg).put("cid", cid)) }
        fun ok(h: Hazard, how: String) {
            if (cid.isNotEmpty()) u.reportCids[cid] = h.id
            s.send(obj("report_ok").put("item", h.json(u.id)).put("cid", cid).put("how", how))
        }
        u.reportCids[cid]?.let { id ->
            val h = hazards[id]
            return if (h != null && h.expires > now()) ok(h, "dup") else err("Отметка уже снята")
        }
        val type = m.optString("type")
        val life = cfg.lifetimes[type] ?: return err("Неизвестный тип отметки")
        val ago = (m.optDouble("ago", 0.0).takeUnless { it.isNaN() } ?: 0.0).coerceAtLeast(0.0)
        if (ago > cfg.reportMaxAgoSec) return err("Отметка устарела")
        val lat = m.optDouble("lat")
        val lon = m.optDouble("lon")
        if (lat.isNaN() || lon.isNaN()) return err("Нет координат отметки")
        if (u.posAt == 0L || ms() - u.posAt > 120_000) return err("Нет свежих координат")
        if (dist(u, lat, lon) > 500 + 45 * ago) return err("Отметка слишком далеко от вас")
        val same = active().filter { it.type == type && distance(lat, lon, it.lat, it.lon) <= cfg.dupRadius }
            .minByOrNull { distance(lat, lon, it.lat, it.lon) }
        if (same != null && (same.author == u.id || u.id in same.merged)) return ok(same, "dup")
        val t = ms()
        while (u.reportTimes.isNotEmpty() && u.reportTimes.first() < t - 3_600_000) u.reportTimes.removeFirst()
        if (u.reportTimes.isNotEmpty() && t - u.reportTimes.last() < cfg.reportGapSec * 1000L)
            return err("Слишком часто, подождите пару секунд")
        if (u.reportTimes.size >= cfg.reportsPerHour) return err("Не больше ${cfg.reportsPerHour} отметок в час")
        u.reportTimes.addLast(t)
        u.reports++
        if (same != null) {
            same.votes[u.id] = true
            same.merged.add(u.id)
            same.expires = max(same.expires, now() + life)
            confirmCheck(same)
            ok(same, "merged")
            sendUpd(same, s)
            log("report by ${u.id} merged into ${same.id}")
            return
        }
        val created = now() - ago.roundToLong()
        val h = Hazard(nextId(), type, lat, lon, created, created + life, u.id, trusted(u))
        hazards[h.id] = h
        ok(h, "new")
        sendUpd(h, s)
        log("hazard ${h.id} ($type) by ${u.id}")
    }

    private fun vote(s: Session, m: JSONObject) {
        val u = s.user
        fun err(msg: String) { s.send(obj("vote_err").put("msg", msg)) }
        val h = hazards[m.optLong("hazard")]?.takeIf { it.expires > now() } ?: return err("Отметка уже снята")
        if (h.author == u.id) return err("Нельзя голосовать за свою отметку")
        if (u.track.none { distance(it[0], it[1], h.lat, h.lon) <= cfg.voteRadius }) return err("Вы слишком далеко от отметки")
        val yes = m.optBoolean("yes")
        h.votes[u.id] = yes
        if (!yes) h.merged.remove(u.id)
        s.send(obj("vote_ok"))
        if (yes) {
            h.expires = max(h.expires, now() + (cfg.lifetimes[h.type] ?: 3600))
            confirmCheck(h)
        } else if ((!h.ok && h.no >= 1) || (h.no >= 2 && h.no > h.yes)) {
            users[h.author]?.let { it.removed++ }
            log("hazard ${h.id} removed by votes")
            return remove(h)
        }
        sendUpd(h)
    }

    private fun undo(s: Session, m: JSONObject) {
        val u = s.user
        val h = hazards[m.optLong("hazard")] ?: run { s.send(obj("undo_err").put("msg", "Отметка уже снята")); return }
        when {
            h.author == u.id -> { s.send(obj("undo_ok")); remove(h) }
            u.id in h.merged -> { h.merged.remove(u.id); h.votes.remove(u.id); s.send(obj("undo_ok")); sendUpd(h) }
            else -> s.send(obj("undo_err").put("msg", "Это не ваша отметка"))
        }
    }

    // ---- fast cars ----

    private fun isFast(u: User) = u.posAt > 0 && ms() - u.posAt < 10_000 && u.spd * 3.6 > cfg.fastKmh &&
        sessions.any { it.user === u }

    /** Tells [v] about fast driver [d] when within the distance, or takes an earlier alert back. */
    private fun fastPair(d: User, v: User) {
        val dd = distance(d.lat, d.lon, v.lat, v.lon)
        if (d.fastId != 0L && v.posAt > 0 && ms() - v.posAt < 120_000 && dd <= cfg.fastDist) {
            d.fastTo.add(v.id)
            toUser(v, obj("fast").put("id", d.fastId).put("lat", d.lat).put("lon", d.lon)
                .put("kmh", (d.spd * 3.6).roundToInt()).put("dist", dd.roundToInt()))
        } else if (d.fastTo.remove(v.id)) toUser(v, obj("fast_del").put("id", d.fastId))
    }

    private fun endFast(d: User) {
        if (d.fastId == 0L) return
        d.fastTo.forEach { id -> sessions.filter { it.user.id == id }.forEach { it.send(obj("fast_del").put("id", d.fastId)) } }
        d.fastTo.clear()
        d.fastId = 0
    }

    private fun fastCheck(u: User) {
        val others = sessions.map { it.user }.distinct().filter { it !== u }
        if (!isFast(u)) endFast(u) else {
            if (u.fastId == 0L) u.fastId = nextId().also { log("user ${u.id} fast: ${(u.spd * 3.6).roundToInt()} km/h") }
            others.forEach { fastPair(u, it) }
        }
        others.filter { it.fastId != 0L }.forEach { if (isFast(it)) fastPair(it, u) else endFast(it) }
    }

    // ---- chat ----

    private fun validChannel(ch: String) = ch == "near" || ch.toIntOrNull()?.let { it in 1..99 && "$it" == ch } == true

    /** Sends a new chat item to its audience; returns how many users other than the sender got it. */
    private fun postChat(item: Chat): Int {
        chats.add(item)
        val r = users[item.uid]?.let { radius(it) } ?: cfg.cityRadius
        val to = sessions.filter {
            it.ch == item.ch && (item.ch != "near" || it.user.id == item.uid ||
                (it.user.posAt > 0 && dist(it.user, item.lat, item.lon) <= r))
        }
        to.forEach { it.send(obj("chat").put("item", item.json(it.user))) }
        return to.map { it.user }.distinct().count { it.id != item.uid }
    }

    private fun tune(s: Session, m: JSONObject) {
        val ch = m.optString("ch")
        if (!validChannel(ch)) return
        s.ch = ch
        val u = s.user
        val items = JSONArray()
        chats.filter { it.ch == ch && it.ts >= now() - 3600 && (ch != "near" || near(u, it.lat, it.lon)) }
            .takeLast(200).forEach { items.put(it.json(u)) }
        s.send(obj("chat_hist").put("ch", ch).put("items", items).put("radius", radius(u)))
    }

    private fun chat(s: Session, m: JSONObject) {
        val u = s.user
        val ch = m.optString("ch")
        val text = m.optString("text").trim()
        val cid = m.optString("cid")
        fun err(msg: String) { s.send(obj("chat_err").put("msg", msg).put("cid", cid)) }
        if (!validChannel(ch)) return err("Неверный канал")
        if (text.isEmpty()) return err("Пустое сообщение")
        if (text.length > 300) return err("Сообщение длиннее 300 знаков")
        if (ch == "near" && u.posAt == 0L) return err("Нет координат: канал «рядом» недоступен")
        val fresh = cid.isEmpty() || u.chatCids.add(cid)
        s.send(obj("chat_ok").put("cid", cid))
        if (fresh) postChat(Chat(nextId(), ch, u.id, u.name, "text", text, 0.0, now(), u.lat, u.lon))
    }

    // ---- help ----

    /** Sends the help to owner, responders, earlier holders and users near it; returns who got it. */
    private fun sendHelp(h: Help): Set<User> {
        val to = sessions.filter { val v = it.user; v === h.owner || v in h.responders || v in h.holders || near(v, h.lat, h.lon) }
        to.forEach { it.send(obj("help").put("item", h.json(it.user))); h.holders.add(it.user) }
        return to.map { it.user }.toSet()
    }

    private fun helperPos(u: User, h: Help) {
        if (u.posAt == 0L) return
        toUser(h.owner, obj("help_pos").put("id", h.id).put("uid", u.id).put("name", u.name)
            .put("lat", u.lat).put("lon", u.lon).put("dist", dist(u, h.lat, h.lon).roundToInt()))
    }

    private fun endHelp(h: Help, outcome: String) {
        helps.remove(h.id)
        (h.holders + h.responders + h.owner).forEach { toUser(it, obj("help_del").put("id", h.id).put("outcome", outcome)) }
        log("help ${h.id} closed: $outcome")
    }

    private fun help(s: Session, m: JSONObject) {
        val u = s.user
        fun err(msg: String) { s.send(obj("help_err").put("msg", msg)) }
        if (helps.values.any { it.owner === u }) return err("У вас уже есть просьба о помощи")
        var lat = m.optDouble("lat")
        var lon = m.optDouble("lon")
        if (lat.isNaN() || lon.isNaN()) {
            if (u.posAt == 0L) return err("Нет координат")
            lat = u.lat; lon = u.lon
        }
        val h = Help(nextId(), m.optString("kind").ifEmpty { "jump" }, lat, lon, now(), now() + cfg.helpLifetimeSec, u)
        helps[h.id] = h
        val notified = sendHelp(h).count { it !== u }
        s.send(obj("help_ok").put("id", h.id).put("notified", notified))
        log("help ${h.id} by ${u.id}, $notified notified")
    }

    private fun helpReply(s: Session, m: JSONObject) {
        val u = s.user
        fun err(msg: String) { s.send(obj("help_reply_err").put("msg", msg)) }
        val h = helps[m.optLong("id")] ?: return err("Просьба уже неактуальна")
        if (h.owner === u) return err("Это ваша просьба")
        val added = h.responders.add(u)
        s.send(obj("help_reply_ok").put("id", h.id))
        if (!added) return
        toUser(h.owner, obj("help_resp").put("id", h.id).put("uid", u.id).put("name", u.name))
        sendHelp(h)
        helperPos(u, h)
    }

    private fun helpUnreply(s: Session, m: JSONObject) {
        val u = s.user
        val h = helps[m.optLong("id")]
        if (h == null || !h.responders.remove(u)) {
            s.send(obj("help_unreply_err").put("msg", "Вы не откликались на эту просьбу"))
            return
        }
        s.send(obj("help_unreply_ok").put("id", h.id))
        toUser(h.owner, obj("help_unresp").put("id", h.id).put("uid", u.id).put("name", u.name))
        sendHelp(h)
    }

    private fun helpCancel(s: Session, m: JSONObject) {
        val u = s.user
        fun err(msg: String) { s.send(obj("help_err").put("msg", msg)) }
        val h = helps[m.optLong("id")] ?: return err("Просьба уже закрыта")
        if (h.owner !== u) return err("Это не ваша просьба")
        val ok = m.optBoolean("ok")
        s.send(obj("help_cancel_ok").put("id", h.id))
        endHelp(h, if (ok) "helped" else "cancel")
        if (ok) h.responders.forEach { toUser(it, obj("help_thanks").put("id", h.id).put("name", u.name)) }
    }

    // ---- expiry ----

    /** Drops what has expired (hazards, helps, old chat and clips, codes, stale fast episodes). */
    fun sweep() {
        val t = now()
        hazards.values.filter { it.expires <= t }.forEach { remove(it) }
        helps.values.filter { it.expires <= t }.forEach { endHelp(it, "expired") }
        chats.removeAll { it.ts < t - 7200 }
        clips.keys.retainAll(chats.map { it.id }.toSet())
        codes.values.removeAll { ms() - it.sentAt > 600_000 }
        sessions.map { it.user }.distinct().filter { it.fastId != 0L && !isFast(it) }.forEach { endFast(it) }
    }
}
