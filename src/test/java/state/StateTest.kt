/*
 * Runs the shared client objects (HazardClient, AppState, AuthRepository, HelpNotifier) against a
 * local StubServer over real sockets, while the main looper's clock is moved by hand. setUp resets
 * every piece of shared client state the tests touch, points the server preference at the fresh
 * StubServer, and subscribes to client events and login requests before any test acts. tearDown
 * cancels those collectors and stops client and server. Tests go online through online(), which
 * stores a token and waits for ONLINE, and use waitUntil to alternate looper time with real sleeps
 * until an asynchronous result lands.
 */
package state

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import app.core.AppState
import app.core.AuthRepository
import app.core.HazardClient
import app.core.HelpNotifier
import app.core.Prefs
import app.core.ConnectionState
import app.core.UiMsg
import app.core.requestCode
import app.core.submitCode
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import net.prinobex.supermap.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubConfig
import stub.server.StubServer

/** Shared state, server connection, reports and login against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StateTest {
    /**
     * A new StubServer for each test; tests change its config mid-test to force refusals, version
     * locks or account demands.
     */
    private lateinit var server: StubServer
    private val jobs = ArrayList<Job>()
    /**
     * Every UiMsg the client emits, in order; tests look in it for undo ids and message text.
     */
    private val toasts = ArrayList<UiMsg>()
    /**
     * Counts emissions of HelpNotifier.loginRequest.
     */
    private var loginAsked = 0

    @Before
    fun setUp() {
        // No account is required by default; tests that need one switch requireAccount on.
        server = StubServer(StubConfig().apply { requireAccount = false; reportGapSec = 0 })
        server.log = {}
        server.start(0)
        // The client lives for the whole process, so the socket, token job, queued and shown
        // reports, lock, backoff delay and last send time left by an earlier test are reset here.
        HazardClient.stop()
        HazardClient.tokenJob?.cancel()
        HazardClient.queuedReports.clear()
        HazardClient.lastReport.value = null
        HazardClient.reports.value = emptyMap()
        HazardClient.locked.value = false
        HazardClient.reconnectDelay = 2000L
        HazardClient.lastSendMillis = 0L
        HelpNotifier.loginRequired = false
        // clear() drops any token or account flag from an earlier test, so each test starts
        // unregistered unless it stores a token itself.
        Prefs.sp.edit().clear().putString("server", server.url()).putBoolean("voice_on", false).commit()
        HazardClient.enabled = true
        // The client is enabled and holds a location at 53.9, 27.56, the same spot the other
        // driver reports at.
        HazardClient.gpsLocation.value = fix()
        HazardClient.onlineCount.value = 0
        // UNDISPATCHED runs each collector up to its first suspension right here, so both are
        // subscribed before the test emits anything.
        jobs += HazardClient.scope.launch(start = CoroutineStart.UNDISPATCHED) { HazardClient.events.collect { toasts += it } }
        jobs += HazardClient.scope.launch(start = CoroutineStart.UNDISPATCHED) { HelpNotifier.loginRequest.collect { loginAsked++ } }
    }

    @After
    fun tearDown() {
        jobs.forEach { it.cancel() }
        HazardClient.stop()
        server.stop()
    }

    /**
     * The location carries both wall time and SystemClock elapsed time; under Robolectric the
     * latter follows the looper clock that idleFor moves.
     */
    private fun fix(lat: Double = 53.9, lon: Double = 27.56) = Location("gps").apply {
        latitude = lat; longitude = lon; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Runs the main looper (advancing its clock by [stepMs] each turn) until [cond] holds. */
    private fun waitUntil(stepMs: Long = 0, cond: () -> Boolean) {
        // The 10 s limit is wall-clock time, not looper time, so large looper steps do not use it
        // up.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            else shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives OkHttp and the StubServer's threads real time to deliver replies
            // between looper turns.
            Thread.sleep(5)
        }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Empty when no token is stored, which tests read as not registered.
     */
    private val token get() = Prefs.sp.getString("token", "") ?: ""

    private fun online(token: String = server.register("me@test.by"), account: Boolean = true) {
        Prefs.sp.edit().putString("token", token).putBoolean("account", account).commit()
        HazardClient.connect()
        // The wait ends only once the server's online count has also reached the client, not
        // merely the status.
        waitUntil { HazardClient.connectionStatus.value == ConnectionState.ONLINE && HazardClient.onlineCount.value > 0 }
    }

    /** Another driver on its own socket, reporting at our position. */
    private fun otherDriverReports(type: String): Long {
        val got = LinkedBlockingQueue<JSONObject>()
        // The second driver has its own token for another e-mail, so the StubServer sees two
        // users.
        val req = Request.Builder().url(server.url() + "/v1/ws")
            .header("Authorization", "Bearer " + server.register("other@test.by")).build()
        val ws: WebSocket = OkHttpClient().newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
        })
        // The position goes first, then a report at the same spot with cid x and age 0.
        ws.send(JSONObject().put("t", "pos").put("lat", 53.9).put("lon", 27.56).toString())
        ws.send(JSONObject().put("t", "report").put("type", type).put("lat", 53.9).put("lon", 27.56).put("cid", "x").put("ago", 0).toString())
        // Other message types are skipped. Each poll waits up to 5 s, and a silent gap that long
        // fails the test. Once the id is known the socket is closed with the normal closure code
        // 1000.
        while (true) {
            val m = got.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no report_ok")
            if (m.optString("t") == "report_ok") return m.getJSONObject("item").getLong("id").also { ws.close(1000, null) }
        }
    }

    /**
     * The first shown hazard the client marks as its own, or null while there is none.
     */
    private fun myHazard() = HazardClient.reports.value.values.firstOrNull { it.mine }

    @Test
    fun registrationGivesTokenAndStatusGoesOnlineWithServerCount() {
        HazardClient.startTokenPolling()
        // Two seconds of looper time pass and the notice is already up before registration has
        // finished.
        idleFor(2000)
        assertTrue(AppState.noticeVisible.value)
        // Stepping 100 ms each turn lets polling and other delayed work on the main looper run.
        waitUntil(100) { token.isNotEmpty() && HazardClient.connectionStatus.value == ConnectionState.ONLINE && HazardClient.onlineCount.value > 0 }
        assertFalse(AppState.noticeVisible.value)
        // The count shown to the UI is the StubServer's own count of connected clients.
        assertEquals(server.online(), AppState.onlineCount.value)
    }

    @Test
    fun registrationRetriesAfterAMinuteOn429() {
        // Zero registrations per minute makes the StubServer refuse every attempt.
        server.config.registerPerMinute = 0
        HazardClient.startTokenPolling()
        waitUntil(100) { HazardClient.noticeError.value != null }
        assertTrue(AppState.noticeVisible.value)
        waitUntil { AppState.noticeText.value.contains("подождите минуту") }
        // Registration is allowed again, yet 30 s later no token is stored, because the retry
        // waits a full minute after the refusal.
        server.config.registerPerMinute = 60
        idleFor(30_000)
        // The real sleep lets any request already in flight finish before the looper runs what is
        // due.
        Thread.sleep(200); idleFor(0)
        assertEquals("", token)
        // Stepping 1 s at a time crosses the minute, the retry gets a token and the notice goes
        // away.
        waitUntil(1000) { token.isNotEmpty() }
        assertFalse(AppState.noticeVisible.value)
    }

    @Test
    fun reportIsConfirmedAndShownOnTheMap() {
        online()
        AppState.report("ice")
        waitUntil { myHazard() != null }
        val h = myHazard()!!
        assertEquals("ice", h.type)
        // The local record of the last report receives the server's hazard id, and a toast
        // carrying its cid offers the undo.
        assertEquals(h.id, AppState.lastReport.value!!.hazardId)
        assertTrue(toasts.any { it.undoCid == AppState.lastReport.value!!.cid })
    }

    @Test
    fun undoVoteAndRemoveReachTheServer() {
        online()
        // undo after confirmation
        AppState.report("ice")
        waitUntil { myHazard() != null }
        // Undo goes by the report record, so it works once the hazard is confirmed, and the hazard
        // then leaves the map.
        AppState.undo(AppState.lastReport.value!!)
        waitUntil { myHazard() == null }
        // vote on another driver's hazard
        val id = otherDriverReports("fog")
        waitUntil { HazardClient.reports.value[id] != null }
        // The vote is on another driver's hazard; the map copy then shows our vote and one yes.
        AppState.vote(HazardClient.reports.value[id]!!, "yes")
        waitUntil { HazardClient.reports.value[id]?.myVote == "yes" }
        assertEquals(1, HazardClient.reports.value[id]!!.yes)
        // remove own hazard
        AppState.report("pothole")
        waitUntil { myHazard() != null }
        // Removal takes the shown hazard rather than the report record.
        AppState.remove(myHazard()!!)
        waitUntil { myHazard() == null }
    }

    @Test
    fun reportUndoneBeforeConfirmationIsUndoneOnTheServer() {
        online()
        AppState.report("ice")
        // The undo runs before any reply, while hazardId is still zero.
        AppState.undo(AppState.lastReport.value!!)
        // report_ok arrives after the undo; the client then asks the server to remove it
        waitUntil { AppState.lastReport.value!!.hazardId != 0L }
        // Once report_ok arrives the client removes the hazard on the server, so it never stays on
        // the map.
        waitUntil { myHazard() == null }
    }

    @Test
    fun offlineReportsQueueAndGoOnReconnectUnlessOlderThan115s() {
        // A token and account are stored but connect is not called, so reports stay queued.
        val token = server.register("me@test.by")
        Prefs.sp.edit().putString("token", token).putBoolean("account", true).commit()
        AppState.report("ice")
        idleFor(0)
        assertEquals(1, HazardClient.queuedReports.size)
        // The queued report still offers an undo.
        assertTrue(toasts.last().undoCid != null)
        // By connect time the ice report is 120 s old (110 + 10) and the fog report 10 s old, so
        // only fog is sent.
        idleFor(110_000)
        // A new location stamped at the advanced clock is set before the second report.
        HazardClient.gpsLocation.value = fix()
        AppState.report("fog")
        idleFor(10_000)
        HazardClient.connect()
        waitUntil { myHazard() != null }
        assertEquals("fog", myHazard()!!.type)
        assertTrue(HazardClient.queuedReports.isEmpty())
        // The dropped ice report is announced in a toast.
        assertTrue(toasts.any { it.text.contains("устарела") })
        // After a real pause there is still exactly one own hazard, so the old report was dropped,
        // not sent late.
        Thread.sleep(300); idleFor(0)
        assertEquals(1, HazardClient.reports.value.values.count { it.mine })
    }

    @Test
    fun reconnectBacksOff2To30Seconds() {
        online()
        server.stop()
        // With the server gone the socket closes and the status goes back to CONNECTING.
        waitUntil { HazardClient.socket == null }
        assertEquals(ConnectionState.CONNECTING, AppState.connection.value)
        // Each turn idles for the current delay; the retry fails and the delay doubles to the next
        // listed value: 2 to 4, 8 and 16 s, then 32 s is cut to 30 s and stays there.
        for (next in listOf(4000L, 8000L, 16000L, 30000L, 30000L)) {
            idleFor(HazardClient.reconnectDelay)
            waitUntil { HazardClient.reconnectDelay == next && HazardClient.socket == null }
        }
    }

    @Test
    fun upgradeRequiredLocksTheAppAndWaitsAMinute() {
        // A minimum version of 3 makes the StubServer refuse the connection; the client locks and
        // sets a one-minute retry.
        server.config.minVersion = 3
        Prefs.sp.edit().putString("token", server.register("me@test.by")).commit()
        HazardClient.connect()
        waitUntil { AppState.locked.value && HazardClient.socket == null }
        assertEquals(60_000L, HazardClient.reconnectDelay)
        assertEquals(ConnectionState.CONNECTING, AppState.connection.value)
        // The server accepts again at once, yet the client keeps waiting: still connecting at 59
        // s, online only after the 60 s mark.
        server.config.minVersion = 0
        idleFor(59_000)
        Thread.sleep(300); idleFor(0)
        assertEquals(ConnectionState.CONNECTING, AppState.connection.value)
        idleFor(1_000)
        waitUntil { AppState.connection.value == ConnectionState.ONLINE }
        // The lock is not lifted by the later successful connection.
        assertTrue(AppState.locked.value)
    }

    @Test
    fun rejectedTokenReRegisters() {
        // A token the StubServer never issued; the client replaces it with a new registration and
        // connects with that.
        Prefs.sp.edit().putString("token", "stale").commit()
        HazardClient.connect()
        waitUntil(100) { token.isNotEmpty() && token != "stale" && AppState.connection.value == ConnectionState.ONLINE }
    }

    @Test
    fun needLoginFromTheServerClearsTheAccountAndOpensLogin() {
        server.config.requireAccount = true
        // The account flag is stored as true, but the server demands a login when the report
        // arrives; the client then clears the flag, asks for the login screen and shows a toast.
        online(server.register(), account = true)
        AppState.report("ice")
        waitUntil { loginAsked > 0 }
        assertFalse(Prefs.sp.getBoolean("account", true))
        assertTrue(toasts.last().text.contains("Войдите"))
    }

    @Test
    fun emailLoginStoresTheAccountAndReconnects() {
        online(server.register(), account = false)
        val before = HazardClient.socket
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        // The address has surrounding spaces; both the saved e-mail and the server's code lookup
        // use the trimmed form.
        val email = mutableStateOf(" driver@test.by ")
        val sent = mutableStateOf(false)
        val resend = mutableLongStateOf(0L)
        // runBlocking drives these suspend functions on the test thread; they write the given
        // states as a login screen would.
        runBlocking { requestCode(busy, error, email, sent, resend) }
        assertTrue(sent.value)
        // Equality is exact because the looper clock does not move during runBlocking: resend is
        // the current elapsed time plus 60 s.
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, resend.longValue)
        var done = false
        val code = mutableStateOf(server.lastCode("driver@test.by")!!)
        runBlocking { submitCode({ done = true }, busy, error, email, code) }
        assertNull(error.value)
        assertTrue(done)
        assertTrue(Prefs.sp.getBoolean("account", false))
        assertEquals("driver@test.by", Prefs.sp.getString("account_email", ""))
        // Identity check: the login replaces the socket, not just the status.
        waitUntil { HazardClient.socket !== before && AppState.connection.value == ConnectionState.ONLINE }
    }

    @Test
    fun serverChangeIsCheckedBeforeItIsSavedAndReconnects() {
        online()
        val other = StubServer().also { it.log = {}; it.start(0) }
        try {
            // Nothing listens on port 1, so the check fails and the saved server stays as it was.
            runBlocking { AuthRepository.validateAndSaveServer("http://127.0.0.1:1") }
            assertEquals(server.url(), Prefs.sp.getString("server", ""))
            // The token comes from the second StubServer and is stored before the switch, so the
            // reconnect there is accepted.
            Prefs.sp.edit().putString("token", other.register()).commit()
            runBlocking { AuthRepository.validateAndSaveServer(other.url()) }
            assertEquals(other.url(), Prefs.sp.getString("server", ""))
            // Exactly one client on the second StubServer shows the client moved there.
            waitUntil { AppState.connection.value == ConnectionState.ONLINE && other.online() == 1 }
        } finally {
            HazardClient.stop()
            other.stop()
        }
    }

    @Test
    fun nickSaveReturnsTheProfileOrTheServersError() {
        online()
        val profile = runBlocking { HazardClient.saveNick("Ivan") }
        assertEquals("Ivan", profile.getString("nick"))
        // 21 characters exceed the limit; the call throws with the server's message as its text.
        val err = runCatching { runBlocking { HazardClient.saveNick("x".repeat(21)) } }.exceptionOrNull()
        assertEquals("Ник не длиннее 20 знаков", err?.message)
    }

    @Test
    fun signOutReRegistersTheDevice() {
        online()
        val old = token
        // Sign-out clears the account flag at once, then a new registration brings a different
        // token.
        HazardClient.signOut()
        assertFalse(Prefs.sp.getBoolean("account", true))
        waitUntil(100) { token.isNotEmpty() && AppState.connection.value == ConnectionState.ONLINE }
        assertNotEquals(old, token)
        // The profile fetched with the new token reports no account.
        assertEquals(false, runBlocking { HazardClient.profile() }!!.getBoolean("account"))
    }

    @Test
    fun notificationLinkExtraOpensItsScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Location is granted and login marked skipped before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        HelpNotifier.chatVisible = false
        Prefs.sp.edit().putBoolean("login_skipped", true).commit()
        val open = Intent(app, MainActivity::class.java).putExtra("open", "chat")
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        waitUntil(16) { HelpNotifier.chatVisible }
        // The extra is removed once handled, so the same intent is not acted on again.
        assertNull(open.getStringExtra("open"))
        // A help link delivered through onNewIntent closes the chat.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "help:5"))
        waitUntil(16) { !HelpNotifier.chatVisible }
        // "I'll help" while signed out: the map comes first, then the login the reply asks for
        server.config.requireAccount = true
        HelpNotifier.loginRequired = true
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "helpgo:5"))
        idleFor(1000)
        // A subscriber count above zero on emailEnabled is taken as the login being on screen.
        assertTrue("login not shown", AuthRepository.emailEnabled.subscriptionCount.value > 0)
        // The activity is taken down here, since it is built directly and no rule does it.
        activity.pause().stop().destroy()
    }
}
