// The URL-builder and route-selector roles call OkHttp members that are internal to it.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.net.Proxy
import kotlin.jvm.internal.Ref
import okhttp3.Address
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.canonicalize
import okhttp3.HttpUrl.Companion.percentDecode
import okhttp3.HttpUrl.Companion.toQueryNamesAndValues
import okhttp3.internal.connection.RouteDatabase
import okhttp3.internal.delimiterOffset
import okhttp3.internal.immutableListOf
import okhttp3.internal.indexOfFirstNonAsciiWhitespace
import okhttp3.internal.indexOfLastNonAsciiWhitespace
import okhttp3.internal.toCanonicalHost
import okhttp3.internal.toImmutableList

class OverlayController {

    /**
     * Fixed by the constructor that ran: 0 for the Context one (overlay), 2 for the Address one
     * (proxy selection), 1 for the no-argument one (URL builder). Each role's methods cast only
     * their own group of Any? fields, and the fields of the other roles keep their defaults, so a
     * method used on the wrong kind will throw. toString checks this value directly.
     */
    val kind: Int

    // Overlay (kind 0)
    @JvmField
    var context: Any? = null
    /**
     * WindowManager taken from the constructor's Context; removeOverlay detaches overlayView
     * through it.
     */
    var windowManager: Any? = null
    /**
     * Main-looper Handler: showOverlay posts its delayed redraws here, and removeOverlay clears
     * every pending callback.
     */
    var handler: Any? = null
    /**
     * LinearLayout that showOverlay fills. While it is null, showOverlay returns at once.
     */
    var overlayView: Any? = null
    /**
     * TextView created anew by each showOverlay and refreshed by updateSpeedLabel.
     */
    var speedLabel: Any? = null
    /**
     * Microphone TextView, or null when the last showOverlay added none; updateMicLabel does
     * nothing while it is null.
     */
    var micView: Any? = null
    /**
     * Pixel side of the mic button; updateMicLabel scales the text to 0.2 of it while recording
     * and to 0.42 otherwise.
     */
    var micSize: Int = 0
    /**
     * Window parameters built by the overlay constructor.
     */
    var layoutParams: Any? = null

    // URL builder (kind 1)
    var scheme: Any? = null
    /**
     * Percent-encoded user name, empty when absent; toString writes it as is and build decodes it.
     */
    var username: Any? = null
    /**
     * Percent-encoded password, empty when absent; parseUrl may append further '@' chunks to it as
     * '%40'.
     */
    var password: Any? = null
    /**
     * Canonical host. toString wraps any host containing ':' in brackets.
     */
    var host: Any? = null
    /**
     * -1 means not set; defaultPort then falls back to 80 for http or 443 for https.
     */
    var port: Int = 0
    /**
     * Encoded path segments, one per '/'. The starting list [""] means the path "/", and a
     * trailing empty segment means a trailing slash.
     */
    var pathSegments: Any? = null
    /**
     * Flat list that alternates names and values; a null value means the pair had no '='. A null
     * list means no '?' at all.
     */
    var queryNamesAndValues: Any? = null
    /**
     * Encoded fragment without its '#', or null when there is none.
     */
    var fragment: Any? = null

    // Proxy selection (kind 2)
    var address: Any? = null
    var routeDatabase: Any? = null
    var call: Any? = null
    var eventListener: Any? = null
    /**
     * Proxies to try in order. After the constructor the list holds at least one entry.
     */
    var proxies: Any? = null
    var socketAddresses: Any? = null
    /**
     * Routes held back for later; hasMore stays true while any remain, even after every proxy has
     * been tried.
     */
    var postponedRoutes: Any? = null
    /**
     * Position in proxies of the next proxy to try; hasMore compares it with the list size.
     */
    var nextProxyIndex: Int = 0

    /**
     * Overlay role: gets the window service and a main-thread handler and prepares the window
     * parameters, but adds no view.
     */
    constructor(ctx: Context) {
        this.kind = 0
        this.context = ctx
        windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Uses the main looper so delayed showOverlay redraws run on the UI thread, where views
        // may be changed.
        handler = Handler(Looper.getMainLooper())

        // TYPE_APPLICATION_OVERLAY draws over other apps. FLAG_NOT_FOCUSABLE leaves key input to
        // the windows below, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
        // edges.
        val params = WindowManager.LayoutParams(
            /* width = */ WindowManager.LayoutParams.WRAP_CONTENT,
            /* height = */ WindowManager.LayoutParams.WRAP_CONTENT,
            /* type = */ WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            /* flags = */ WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            /* format = */ PixelFormat.TRANSLUCENT,
        )
        // With top-start gravity, the params' x and y offsets count from the top-left corner.
        params.gravity = Gravity.START or Gravity.TOP
        layoutParams = params
    }

    /**
     * Proxy-selection role: chooses the proxy list for the address's URL once, when constructed.
     */
    constructor(address: Address, routeDatabase: RouteDatabase, call: Call, eventListener: EventListener) {
        this.kind = 2
        this.address = address
        this.routeDatabase = routeDatabase
        this.call = call
        this.eventListener = eventListener
        proxies = emptyList<Proxy>()
        socketAddresses = proxies
        postponedRoutes = ArrayList<Any>()
        val url = address.url
        val proxy = address.proxy
        // A proxy set on the address takes priority. Otherwise a URI without a host gets NO_PROXY
        // and the selector is never asked.
        val list = if (proxy != null) {
            listOf(proxy)
        } else {
            val uri = url.toUri()
            if (uri.host == null) {
                immutableListOf(Proxy.NO_PROXY)
            } else {
                // A null or empty result from the selector falls back to a direct connection, e.g.
                // a selector that returns [] yields [NO_PROXY].
                val selected = address.proxySelector.select(uri)
                if (selected != null && !selected.isEmpty()) selected.toImmutableList() else immutableListOf(Proxy.NO_PROXY)
            }
        }
        proxies = list
        nextProxyIndex = 0
    }

    /**
     * URL-builder role. Path segments start as [""], i.e. "/", because parseUrl edits the last
     * segment and needs one to exist.
     */
    constructor() {
        this.kind = 1
        username = ""
        password = ""
        port = -1
        val list = ArrayList<String>()
        pathSegments = list
        list.add("")
    }

    fun attachTouchListener(view: TextView, action: () -> Unit) {
        // The threshold is 1.5 times the system touch slop. Each call creates fresh Ref holders,
        // so every view gets its own touch state and none is shared between buttons.
        val slop = ViewConfiguration.get(context as Context).scaledTouchSlop * 1.5f
        view.setOnTouchListener(
            OverlayDragListener(
                Ref.FloatRef(), Ref.FloatRef(),
                Ref.IntRef(), this, Ref.IntRef(),
                Ref.BooleanRef(), slop, action
            )
        )
    }

    /**
     * Turns the encoded fields into an HttpUrl and percent-decodes every part, decoding '+' as a
     * space in the query. It throws IllegalStateException when scheme or host is null. The port
     * falls back to the scheme default, e.g. https with port -1 becomes 443. toString() supplies
     * the encoded form of the URL.
     */
    fun build(): HttpUrl {
        val scheme = scheme as String? ?: throw IllegalStateException("scheme == null")
        val decodedUsername = (username as String).percentDecode()
        val decodedPassword = (password as String).percentDecode()
        val h = host as String? ?: throw IllegalStateException("host == null")
        val effectivePort = defaultPort()
        val segments = (pathSegments as ArrayList<String>).map { it.percentDecode() }
        val query = (queryNamesAndValues as ArrayList<String?>?)?.map {
            if (it != null) it.percentDecode(plusIsSpace = true) else null
        }
        val decodedFragment = (fragment as String?)?.let { it.percentDecode() }
        return HttpUrl(scheme, decodedUsername, decodedPassword, h, effectivePort, segments, query, decodedFragment, toString())
    }

    /**
     * Rebuilds the overlay content from scratch on each call: a hidden info label, then either the
     * confirm prompt or one button per hazard type plus an optional mic button. While PttRecorder
     * reports recording, the current views are left unchanged.
     */
    fun showOverlay() {
        val container = overlayView as LinearLayout? ?: return
        if (PttRecorder.recordingState.value) return

        container.removeAllViews()
        // Cleared so that updateMicLabel does nothing unless a mic button is added again below.
        micView = null

        // Size in dp from preferences (50, 62 or 76), converted to pixels once for every button.
        val mainSize = dpToPx(getOverlaySize())
        val ctx = context as Context

        // Информационная метка (скрыта, пока нечего показать)
        speedLabel = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        container.addView(speedLabel as View)
        updateSpeedLabel()

        // Режим подтверждения точки
        val confirm = HazardClient.passedReport.value
        // A pending passed report replaces all other buttons with its prompt and the ✓/✕ pair. The
        // return after them means no hazard or mic buttons are shown.
        if (confirm != null) {
            val def = HazardTypes.getHazardType(confirm.type)
            val label = "${def.emoji}\nещё есть?"
            val infoView = TextView(ctx).apply {
                text = label
                setTextColor(Color.WHITE)
                textSize = 13f
                gravity = Gravity.CENTER
                // The prompt is 8 dp wider than the round buttons, with a 4 dp gap below.
                layoutParams = LinearLayout.LayoutParams(
                    mainSize + dpToPx(8f), LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dpToPx(4f) }
                // The prompt label also gets the drag listener, so it can be used to move the
                // overlay.
                attachTouchListener(this, LabelAction(4))
            }
            container.addView(infoView)
            container.addView(
                createButton(
                    "✓", 0xFF2E7D32L, mainSize, null,
                    ConfirmAction(confirm, 0)
                )
            )
            container.addView(
                createButton(
                    "✕", 0xFFC62828L, mainSize, null,
                    ConfirmAction(confirm, 1)
                )
            )
            return
        }

        val recent = HazardClient.lastReport.value
        // Counts as recent for 6000 ms of elapsedRealtime after its at value, unless undone, e.g.
        // at = 8000 and now = 10000 leaves 4000 ms.
        val isRecent = recent != null && !recent.undone && SystemClock.elapsedRealtime() - recent.at < 6000L

        // Кнопки точек интереса
        for (type in Prefs.overlayTypes()) {
            val def = HazardTypes.getHazardType(type)
            if (isRecent && recent!!.type == type) {
                // Только что добавленный тип: кнопка отмены, пока не истекли 6 секунд, затем перерисовка
                container.addView(createButton("↶", 0xFF546E7AL, mainSize, "отмена",
                    { VoiceAction(true, recent, "").invoke(); showOverlay() }))
                // The rest of the 6 s window, e.g. 4000 ms in the example above, so the redraw
                // lands exactly 6 s after the report, when isRecent is false and the normal button
                // returns. The 50 ms floor keeps a near-zero or negative value from redrawing at
                // once.
                val remaining = 6000L - (SystemClock.elapsedRealtime() - recent.at)
                (handler as Handler).postDelayed({ showOverlay() }, remaining.coerceAtLeast(50L))
            } else {
                // def.color becomes the fill of the round button.
                container.addView(createButton(def.emoji, def.color, mainSize, null,
                    AddPointAction(type, 1)
                ))
            }
        }

        // Кнопка микрофона
        if (Prefs.sp.getBoolean("overlay_radio", true) && PttRecorder.hasMicPermission(ctx)) {
            // Built only when the overlay_radio preference (default true) is on and the microphone
            // permission is held.
            val mic = TextView(ctx).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                elevation = dpToPx(4f).toFloat()
                layoutParams = LinearLayout.LayoutParams(mainSize, mainSize).apply {
                    topMargin = dpToPx(9f); bottomMargin = dpToPx(5f)
                }
            }
            // Both fields are set before updateMicLabel, which reads them.
            micView = mic
            micSize = mainSize
            updateMicLabel()
            // Uses a press listener rather than the drag listener, so this button is not a handle
            // for moving the overlay.
            mic.setOnTouchListener(PressTouchListener(this))
            container.addView(mic)
        }
    }

    /**
     * Builds a round size × size pixel button with a 2.5 dp white ring and a drag listener that
     * runs action. The text is 0.44 of size, or 0.22 when sub adds a second line, e.g. 62 dp at
     * density 2 gives 124 px and 54.56 px text.
     */
    fun createButton(
        label: String, color: Long, size: Int, sub: String?, action: () -> Unit
    ): TextView {
        val btn = TextView(context as Context).apply {
            text = if (sub != null) "$label\n$sub" else label
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * (if (sub != null) 0.22f else 0.44f))
            background = GradientDrawable().apply {
                // toInt keeps the low 32 bits, so 0xFF2E7D32L becomes an opaque ARGB int.
                shape = GradientDrawable.OVAL; setColor(color.toInt())
                setStroke(dpToPx(2.5f), Color.WHITE)
            }
            elevation = dpToPx(4f).toFloat()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                topMargin = dpToPx(5f); bottomMargin = dpToPx(5f)
            }
            attachTouchListener(this, action)
        }
        return btn
    }

    /**
     * A set port wins, and an unknown scheme gives -1. When the port is -1 and scheme is null, the
     * !! throws; toString calls this only when the port is set or the scheme is non-null.
     */
    fun defaultPort(): Int = if (port != -1) port else when ((scheme as String?)!!) {
        "http" -> 80; "https" -> 443; else -> -1
    }

    /**
     * Scales by display density, then truncates toward zero, e.g. 2.5 dp at density 2.75 gives
     * 6.875, so 6 px.
     */
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, (this.context as Context).resources.displayMetrics).toInt()

    /**
     * Shows the recording state: a red fill and a second "говорите" line while recording, slate
     * grey otherwise.
     */
    fun updateMicLabel() {
        val target = micView as TextView? ?: return
        val listening = PttRecorder.recordingState.value
        target.text = if (listening) "🎙\nговорите" else "🎙"
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, micSize * (if (listening) 0.2f else 0.42f))
        target.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (listening) 0xFFD32F2F.toInt() else 0xFF37474F.toInt())
            setStroke(dpToPx(2.5f), Color.WHITE)
        }
    }

    /**
     * Shows up to two lines, the nearest fast vehicle and then the point ahead, and hides the
     * label when there is neither.
     */
    fun updateSpeedLabel() {
        val label = speedLabel as TextView? ?: return
        val nearest = HazardClient.lastAhead.value
        // Ближайший по расстоянию; при равенстве остаётся первый
        val closest = HelpNotifier.fastCars.value.values.minByOrNull { it.dist }
        val vehicleLine = if (closest != null) "🏎 " + closest.speed + " км/ч" else null
        var poiLine: String? = null
        if (nearest != null) {
            // The distance is shown as stored, followed by " м".
            poiLine = HazardTypes.getHazardType(nearest.hazard.type).emoji + " " + nearest.dist + " м"
        }
        val lines = listOfNotNull(vehicleLine, poiLine)
        if (lines.isEmpty()) {
            label.visibility = View.GONE
            return
        }
        label.visibility = View.VISIBLE
        label.text = lines.joinToString("\n")
    }

    /**
     * Ignores any exception from removeView, such as for a view that is not attached. Then it
     * clears overlayView, so later showOverlay calls return at once, and removes every pending
     * handler callback, including the delayed redraws.
     */
    fun removeOverlay() {
        val container = overlayView as LinearLayout?
        if (container != null) {
            try { (windowManager as WindowManager).removeView(container) } catch (_: Exception) {}
        }
        overlayView = null
        (handler as Handler).removeCallbacksAndMessages(null)
    }

    /**
     * E.g. two proxies, nextProxyIndex 2 and no postponed routes give false; one postponed route
     * makes it true.
     */
    fun hasMore(): Boolean =
        nextProxyIndex < (proxies as List<*>).size || !(postponedRoutes as ArrayList<*>).isEmpty()

    /**
     * Fills the builder fields from input, resolving against base when input has no scheme, or has
     * fewer than two slashes and the same scheme as base. Only http and https are accepted. An
     * unknown scheme, no scheme without a base, a bad port or a rejected host throws
     * IllegalArgumentException, and the fields already set keep their values.
     */
    fun parseUrl(base: HttpUrl?, input: String) {
        // Leading and trailing ASCII whitespace are skipped by working only between pos and limit.
        var pos = input.indexOfFirstNonAsciiWhitespace(0, input.length)
        val limit = input.indexOfLastNonAsciiWhitespace(pos, input.length)

        // Схема: буква, затем буквы, цифры, '+', '-' или '.', до ':'
        val schemeDelimiterOffset = run {
            if (limit - pos >= 2) {
                val first = input[pos]
                if (first in 'a'..'z' || first in 'A'..'Z') {
                    var i = pos + 1
                    while (i < limit) {
                        val c = input[i]
                        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '+' || c == '-' || c == '.') {
                            i++
                            continue
                        }
                        if (c == ':') return@run i
                        break
                    }
                }
            }
            -1
        }

        if (schemeDelimiterOffset != -1) {
            // Matched without regard to case, stored in lower case, and pos moves past the colon.
            if (input.startsWith("https:", pos, ignoreCase = true)) {
                scheme = "https"
                pos += 6
            } else if (input.startsWith("http:", pos, ignoreCase = true)) {
                scheme = "http"
                pos += 5
            } else {
                throw IllegalArgumentException(
                    "Expected URL scheme 'http' or 'https' but was '" + input.substring(0, schemeDelimiterOffset) + "'"
                )
            }
        } else {
            if (base == null) {
                // The message shows at most six characters of input, followed by "...".
                throw IllegalArgumentException(
                    "Expected URL scheme 'http' or 'https' but no scheme was found for " +
                        (if (input.length > 6) input.take(6) + "..." else input)
                )
            }
            scheme = base.scheme
        }

        // Backslashes count as slashes here and throughout the path.
        var slashCount = 0
        for (i in pos until limit) {
            val c = input[i]
            if (c != '\\' && c != '/') break
            slashCount++
        }

        val segments = pathSegments as ArrayList<String>
        // A relative reference such as "a/b" or "/a" reuses the base's user info, host, port and
        // path. "//host/x", or a different scheme, parses its own authority.
        if (slashCount < 2 && base != null && base.scheme == scheme) {
            // Относительная ссылка: авторизация и путь берутся из базового адреса
            username = base.encodedUsername
            password = base.encodedPassword
            host = base.host
            port = base.port
            segments.clear()
            segments.addAll(base.encodedPathSegments)
            // The base query is kept only when nothing but a fragment follows, e.g. "" or "#top".
            if (pos == limit || input[pos] == '#') {
                val query = base.encodedQuery
                queryNamesAndValues = if (query != null) {
                    query.canonicalize(encodeSet = " \"'<>#", alreadyEncoded = true, plusIsSpace = true).toQueryNamesAndValues()
                } else {
                    null
                }
            }
        } else {
            // Walks the '@'-separated chunks of the authority until '/', '\\', '?', '#' or the
            // end. After the loop, pos marks the end of the authority.
            var authorityPos = pos + slashCount
            var hasPassword = false
            var hasUsername = false
            while (true) {
                pos = input.delimiterOffset("@/\\?#", authorityPos, limit)
                val c = if (pos != limit) input[pos].code else -1
                if (c == -1 || c == '#'.code || c == '/'.code || c == '\\'.code || c == '?'.code) break
                if (c != '@'.code) continue
                // Text before the first ':' is the user name. Further '@' chunks before any
                // password join the name as '%40', e.g. "a@b@host" gives "a%40b".
                if (!hasPassword) {
                    val passwordColonOffset = input.delimiterOffset(':', authorityPos, pos)
                    var canonicalUsername = input.canonicalize(
                        authorityPos, passwordColonOffset, " \"':;<=>@[]^`{}|/\\?#",
                        true, false, false, false
                    )
                    if (hasUsername) {
                        canonicalUsername = (username as String) + "%40" + canonicalUsername
                    }
                    username = canonicalUsername
                    if (passwordColonOffset != pos) {
                        password = input.canonicalize(
                            passwordColonOffset + 1, pos, " \"':;<=>@[]^`{}|/\\?#",
                            true, false, false, false
                        )
                        hasPassword = true
                    }
                    hasUsername = true
                } else {
                    // Once a password exists, later chunks join the password, e.g. "u:p@q@host"
                    // gives "p%40q".
                    password = (password as String) + "%40" + input.canonicalize(
                        authorityPos, pos, " \"':;<=>@[]^`{}|/\\?#",
                        true, false, false, false
                    )
                }
                authorityPos = pos + 1
            }

            // Двоеточие порта вне IPv6-скобок
            var portColonOffset = authorityPos
            while (true) {
                if (portColonOffset >= pos) {
                    portColonOffset = pos
                    break
                }
                val c = input[portColonOffset]
                // Skips to the closing ']' so IPv6 colons are not taken for the port colon, e.g.
                // "[::1]:8080" stops at the ':' after ']'.
                if (c == '[') {
                    do {
                        portColonOffset++
                    } while (portColonOffset < pos && input[portColonOffset] != ']')
                } else if (c == ':') {
                    break
                }
                portColonOffset++
            }

            val portStart = portColonOffset + 1
            // A port is parsed only when characters follow the colon; "host:" with nothing after
            // it takes the scheme default.
            if (portStart < pos) {
                host = input.percentDecode(authorityPos, portColonOffset).toCanonicalHost()
                var parsedPort: Int
                try {
                    parsedPort = input.canonicalize(portStart, pos, "").toInt()
                    // Only 1 to 65535 is accepted; 0, 65536 or non-digits become -1, and the
                    // exception below is thrown.
                    if (1 > parsedPort || parsedPort >= 65536) {
                        parsedPort = -1
                    }
                } catch (e: NumberFormatException) {
                    parsedPort = -1
                }
                port = parsedPort
                if (parsedPort == -1) {
                    throw IllegalArgumentException("Invalid URL port: \"" + input.substring(portStart, pos) + "\"")
                }
            } else {
                host = input.percentDecode(authorityPos, portColonOffset).toCanonicalHost()
                val currentScheme = (scheme as String?)!!
                port = if (currentScheme == "http") 80 else if (currentScheme == "https") 443 else -1
            }
            // toCanonicalHost returns null for host text it rejects.
            if (host == null) {
                throw IllegalArgumentException("Invalid URL host: \"" + input.substring(authorityPos, portColonOffset) + "\"")
            }
        }

        var pathEnd = input.delimiterOffset("?#", pos, limit)
        if (pos != pathEnd) {
            val c = input[pos]
            // A path without a leading slash replaces the last base segment, e.g. base /a/b with
            // "c" gives /a/c. A leading slash restarts from [""].
            if (c != '/' && c != '\\') {
                segments[segments.size - 1] = ""
            } else {
                segments.clear()
                segments.add("")
                pos++
            }
            while (pos < pathEnd) {
                val segmentEnd = input.delimiterOffset("/\\", pos, pathEnd)
                val hasTrailingSlash = segmentEnd < pathEnd
                val segment = input.canonicalize(pos, segmentEnd, " \"<>^`{}|/\\?#", alreadyEncoded = true)
                // "." and its encoded forms add nothing, e.g. "/a/." gives /a/.
                if (segment != "." && !segment.equals("%2e", ignoreCase = true)) {
                    if (segment != ".." && !segment.equals("%2e.", ignoreCase = true) &&
                        !segment.equals(".%2e", ignoreCase = true) && !segment.equals("%2e%2e", ignoreCase = true)
                    ) {
                        if (segments[segments.size - 1].isEmpty()) {
                            segments[segments.size - 1] = segment
                        } else {
                            segments.add(segment)
                        }
                        if (hasTrailingSlash) {
                            segments.add("")
                        }
                    } else if (segments.removeAt(segments.size - 1).isEmpty() && !segments.isEmpty()) {
                        segments[segments.size - 1] = ""
                    } else {
                        segments.add("")
                    }
                }
                // Steps over the separator so the next segment starts after it.
                pos = if (hasTrailingSlash) segmentEnd + 1 else segmentEnd
            }
        }

        // The query runs up to '#'. It is canonicalized with '+' read as a space, then split into
        // pairs.
        if (pathEnd < limit && input[pathEnd] == '?') {
            val queryEnd = input.delimiterOffset('#', pathEnd, limit)
            queryNamesAndValues = input.canonicalize(pathEnd + 1, queryEnd, " \"'<>#", alreadyEncoded = true, plusIsSpace = true).toQueryNamesAndValues()
            pathEnd = queryEnd
        }
        if (pathEnd < limit && input[pathEnd] == '#') {
            // The fragment is everything after '#', with non-ASCII characters allowed as they are.
            fragment = input.canonicalize(pathEnd + 1, limit, "", alreadyEncoded = true, unicodeAllowed = true)
        }
    }

    /**
     * For the URL builder, rebuilds the encoded URL from the fields; other kinds fall back to
     * Any.toString. A default port is left out, e.g. https with 443 gives no port and with 8443
     * gives ":8443". With no scheme, a set port is always written.
     */
    override fun toString(): String = buildString {
        if (kind == 1) {
            val scheme = scheme as String?
            if (scheme != null) {
                append(scheme)
                append("://")
            } else {
                // With no scheme, the result is scheme-relative.
                append("//")
            }
            val username = username as String
            val password = password as String
            if (username.isNotEmpty() || password.isNotEmpty()) {
                append(username)
                if (password.isNotEmpty()) {
                    append(':')
                    append(password)
                }
                append('@')
            }
            val host = host as String?
            if (host != null) {
                if (host.contains(':')) { append('['); append(host); append(']') }
                else append(host)
            }
            if (port != -1 || scheme != null) {
                val effectivePort = defaultPort()
                val isDefault = when {
                    scheme != null -> effectivePort == when {
                        scheme == "http" -> 80
                        scheme == "https" -> 443
                        else -> -1
                    }
                    else -> false
                }
                if (!isDefault) { append(':'); append(effectivePort) }
            }
            val segments = pathSegments as ArrayList<String>
            // Each segment is written after a '/', so [""] gives "/" and ["a", ""] gives "/a/".
            for (i in segments.indices) {
                append('/')
                append(segments[i])
            }
            (queryNamesAndValues as ArrayList<String?>?)?.let {
                append('?')
                // Reads the list in pairs; a null value writes the name alone, without '='.
                for (i in it.indices step 2) {
                    val name = it[i]
                    val value = it[i + 1]
                    if (i > 0) append('&')
                    append(name)
                    if (value != null) {
                        append('=')
                        append(value)
                    }
                }
            }
            (fragment as String?)?.let {
                append('#')
                append(it)
            }
        } else {
            return super.toString()
        }
    }

    companion object {
        /** The app's preferences; the overlay saves its dragged position here. */
        val sp get() = AppUpdater.prefs

        /**
         * Button size in dp from the overlay_size preference: 0 gives 50 and 2 gives 76, while 1
         * (the default) or any other value gives 62.
         */
        @JvmStatic
        fun getOverlaySize(): Float = when (Prefs.sp.getInt("overlay_size", 1)) {
            0 -> 50f
            2 -> 76f
            else -> 62f
        }
    }
}
