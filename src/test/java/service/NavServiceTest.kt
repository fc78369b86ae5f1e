/*
 * Robolectric tests of NavService. They cover hazard announcements and vote prompts as GPS fixes
 * move north, teardown on the stop action, the window overlay of report buttons, push-to-talk
 * radio, fast-car alerts and the order of voice playback. ServiceTestBase resets the process-wide
 * HazardClient, AlertState, HelpNotifier, PttRecorder and VoicePlayer state before each test and
 * attaches a FakeSocket that records sent frames; online() swaps it for a real connection to a
 * StubServer. Positions are given as metres north of a fixed origin and converted with M, and
 * Driver acts as a second client on the same server. Time moves only through idle and await on the
 * paused main looper.
 */
package service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.core.AlertState
import app.core.ConnectionState
import app.core.Hazard
import app.core.HazardClient
import app.core.HazardTypes
import app.core.HelpNotifier
import app.core.Prefs
import app.core.PttRecorder
import app.core.VoicePlayer
import core.Alerts
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.time.Duration
import net.prinobex.supermap.NavService
import net.prinobex.supermap.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import stub.server.StubConfig
import stub.server.StubServer

/**
 * The origin for all positions here: fix, hazard and Driver.pos give offsets in metres from this
 * point.
 */
const val LAT = 53.9
const val LON = 27.56

/** One metre north in degrees. */
const val M = 1 / 111_195.0

/** The app's socket as the server sees it: every frame the client sends, parsed. */
class FakeSocket : WebSocket {
    /**
     * Each text frame is parsed as it is sent, so a frame that is not JSON throws inside the
     * client's send.
     */
    val sent = ArrayList<JSONObject>()
    override fun request() = Request.Builder().url("http://127.0.0.1/v1/ws").build()
    override fun queueSize() = 0L
    /**
     * Returns true, as for an accepted frame.
     */
    override fun send(text: String): Boolean = sent.add(JSONObject(text))
    /**
     * Binary frames are refused.
     */
    override fun send(bytes: ByteString) = false
    override fun close(code: Int, reason: String?) = true
    override fun cancel() {}
}

/**
 * East offsets are divided by cos(latitude) because a degree of longitude covers fewer metres away
 * from the equator; at 53.9° one metre east is about 1.70 M.
 */
fun hazard(id: Long, type: String, north: Double, east: Double = 0.0) = Hazard(id, type, LAT + north * M,
    LON + east * M / Math.cos(Math.toRadians(LAT)), 0, 0, 0, 0, "ok", false, "")

/**
 * Heading north at 20 m/s (72 km/h) by default. Both the wall-clock time and elapsedRealtimeNanos
 * are set to now, so the fix is current by either clock.
 */
fun fix(north: Double, speed: Float = 20f, provider: String = LocationManager.GPS_PROVIDER) = Location(provider).apply {
    latitude = LAT + north * M; longitude = LON; accuracy = 5f; time = System.currentTimeMillis()
    this.speed = speed; bearing = 0f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

/**
 * Moves the paused main looper's clock forward by ms and runs everything due; with 0 it only runs
 * work already queued.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [done], while IO threads talk to the test server. */
fun await(done: () -> Boolean) {
    // At most 250 rounds, about 5 s of wall time, with no looper time added beyond idle(0). The
    // condition is checked after each idle, so work that is already due counts.
    repeat(250) { idle(); if (done()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}

/** Shared state reset, a logged-in device on an open socket, voice paused so phrases stay queued. */
open class ServiceTestBase {
    val app = RuntimeEnvironment.getApplication()
    val socket = FakeSocket()
    /**
     * Kept so tearDown can destroy the service a test built; it stays null if service() was never
     * called.
     */
    private var controller: ServiceController<NavService>? = null
    /**
     * Set only by online(); tests that stay on FakeSocket leave it null.
     */
    var server: StubServer? = null

    @Before
    fun setUpState() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // A token plus the account flag make the device read as signed in without a server.
        Prefs.sp.edit().putString("token", "t").putBoolean("account", true).apply()
        HazardClient.navServiceRunning.value = false
        HazardClient.inForeground.value = false
        HelpNotifier.chatMessages.value = emptyList()
        HelpNotifier.fastCars.value = emptyMap()
        PttRecorder.recorder = null
        PttRecorder.sendingState.value = false
        // With FakeSocket attached and the status ONLINE, client sends land in socket.sent;
        // online() replaces both with a real connection.
        HazardClient.socket = socket
        HazardClient.connectionStatus.value = ConnectionState.ONLINE
        HazardClient.reports.value = emptyMap()
        HazardClient.passedReport.value = null
        HazardClient.lastReport.value = null
        HazardClient.gpsLocation.value = null
        // The last send and the last ask are set well in the past, so no earlier activity holds
        // back the first fix or prompt.
        HazardClient.lastSendMillis = -10_000
        HazardClient.lastLocation = null
        AlertState.lastLocation = null
        AlertState.approaches.clear()
        AlertState.votedIds.clear()
        AlertState.lastAskAt = -90_000L
        VoicePlayer.queue.clear()
        VoicePlayer.playing = false
        VoicePlayer.paused = true
        // Overlay permission starts off; overlay tests grant it before starting the service.
        ShadowSettings.setCanDrawOverlays(false)
    }

    @After
    fun tearDown() {
        // The service is destroyed first, then the connection and server go. The voice queue is
        // emptied and unpaused so it does not leak into other tests.
        controller?.destroy()
        HazardClient.stop()
        server?.stop()
        VoicePlayer.queue.clear()
        VoicePlayer.paused = false
    }

    /** NavService started against the server stand-in, signed in and online. */
    fun online(): NavService {
        val s = StubServer(StubConfig().apply { reportGapSec = 0 }).also { server = it }
        s.log = {}
        s.start(0)
        // The token is registered on the same server, so the socket the service opens is accepted.
        Prefs.sp.edit().putString("server", s.url()).putString("token", s.register("me@test.by")).commit()
        // The fake socket is dropped and the status set OFF, so the service opens its own
        // connection.
        HazardClient.socket = null
        HazardClient.connectionStatus.value = ConnectionState.OFF
        val service = service()
        await { HazardClient.connectionStatus.value == ConnectionState.ONLINE }
        idle(3_000)   // past the 3 s position throttle, which counts from boot here
        return service
    }

    /**
     * With start = false the service is only created and onStartCommand never runs. The controller
     * is kept for tearDown.
     */
    fun service(start: Boolean = true): NavService {
        val c = Robolectric.buildService(NavService::class.java).create()
        controller = c
        // The first start uses start id 1; later onStartCommand calls in the tests use id 2.
        if (start) c.startCommand(0, 1)
        idle()
        return c.get()
    }

    /** A GPS fix as the location manager delivers it, [north] metres from the start point. */
    fun drive(service: NavService, north: Double) {
        // Each fix comes at least one second of looper time after the previous one.
        idle(1_000)
        // The fix goes to the listeners registered on the service's own LocationManager.
        shadowOf(service.locationManager).simulateLocation(fix(north))
        idle()
    }

    /**
     * Returns null when nothing is posted under that id. In these tests id 1 is the status
     * notification and id 2 the ask prompt.
     */
    fun notification(service: NavService, id: Int): Notification? =
        shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun touch(v: View, action: Int, x: Float = 10f, y: Float = 10f) {
        // Every event has down and event time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    fun tap(v: View) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP) }

    /**
     * The overlay is a LinearLayout with a label as child 0 and buttons after it, which is why
     * labels() starts at 1.
     */
    fun overlay(service: NavService) = service.overlay!!.overlayView as LinearLayout

    fun labels(root: LinearLayout) = (1 until root.childCount).map { (root.getChildAt(it) as TextView).text.toString() }

    fun queued() = VoicePlayer.queue.toList()
}

@RunWith(RobolectricTestRunner::class)
class NavServiceTest : ServiceTestBase() {
    @Test
    fun approachingAHazardAnnouncesItAndPassingItAsksForAVote() {
        val service = online()
        // The first fix puts us at the origin before the other driver reports.
        drive(service, 0.0)
        // Another driver marks ice 556 m ahead of us.
        val other = Driver(server!!, "other@test.by")
        other.pos(556.0)
        other.send(JSONObject().put("t", "report").put("type", "ice").put("lat", LAT + 556 * M).put("lon", LON).put("cid", "c1").put("ago", 0))
        val id = other.next("report_ok").getJSONObject("item").getLong("id")
        // Once the report reaches our client, another fix at the same spot makes it the hazard
        // ahead.
        await { id in HazardClient.reports.value }
        drive(service, 0.0)
        assertEquals(id, Alerts.ahead.value?.hazard?.id)
        // These fixes leave the ice about 278 m and then 111 m ahead. The queue then holds the
        // start phrase and exactly two announcements, each a chime, the type and a distance
        // phrase.
        drive(service, 278.0)
        drive(service, 445.0)
        assertEquals(listOf("m_start", "#chime", "t_ice", "d_1000", "#chime", "t_ice", "d_300"), queued())
        val status = notification(service, 1)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(status, status.contains("Гололёд впереди · 150 м"))

        // Driving to 720 m, 164 m past the ice, clears the hazard ahead, marks it passed and
        // queues the ask phrase last.
        drive(service, 556.0)
        drive(service, 720.0)
        assertNull(Alerts.ahead.value)
        assertEquals(id, HazardClient.passedReport.value?.id)
        assertEquals("m_ask", queued().last())
        val ask = notification(service, 2)!!
        assertEquals("ask", ask.channelId)
        assertEquals(2, ask.actions.size)

        // Passing the first action's saved intent to onStartCommand stands in for a tap on it. The
        // vote must come back from the server as myVote yes, and the prompt and passed report are
        // then cleared.
        service.onStartCommand(shadowOf(ask.actions[0].actionIntent).savedIntent, 0, 2)
        idle()
        await { HazardClient.reports.value[id]?.myVote == "yes" }
        assertNull(notification(service, 2))
        assertNull(HazardClient.passedReport.value)
    }

    @Test
    fun stopTearsTheServiceDown() {
        // With overlay permission granted, starting the service sets navServiceRunning, attaches
        // the overlay and holds a wake lock.
        ShadowSettings.setCanDrawOverlays(true)
        val service = service()
        assertTrue(HazardClient.navServiceRunning.value)
        assertTrue(overlay(service).isAttachedToWindow)
        // Kept in a local so the same lock can be checked after stop.
        val wakeLock = service.wakeLock!!
        assertTrue(wakeLock.isHeld)

        // The stop action reaches the service through onStartCommand, the same path a notification
        // action takes.
        service.onStartCommand(Intent(service, NavService::class.java).setAction("stop"), 0, 2)
        idle()
        assertFalse(HazardClient.navServiceRunning.value)
        assertNull(HazardClient.socket)
        assertEquals(ConnectionState.OFF, HazardClient.connectionStatus.value)
        assertNull(service.overlay!!.overlayView)
        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // No GPS listener is left registered after stop.
        assertEquals(0, shadowOf(service.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun theOverlayShowsTheChosenButtonsReportsUndoesConfirmsAndMoves() {
        ShadowSettings.setCanDrawOverlays(true)
        // overlay_types chooses the hazard buttons and their order; with overlay_size 2 a button
        // is 76 dp wide.
        Prefs.sp.edit().putString("overlay_types", "fog,ice").putInt("overlay_size", 2).apply()
        val service = service()
        drive(service, 0.0)
        val panel = service.overlay!!
        var root = overlay(service)
        val fog = HazardTypes.getHazardType("fog").emoji
        val ice = HazardTypes.getHazardType("ice").emoji
        assertEquals(listOf(fog, ice, "🎙"), labels(root))
        // Child 2 is the ice button, because child 0 is the label.
        assertEquals(panel.dpToPx(76f), root.getChildAt(2).layoutParams.width)
        // A new fix (it saves last_lat/last_lon) leaves the buttons alone: a rebuild would cut a press short.
        val button = root.getChildAt(1)
        drive(service, 30.0)
        assertSame(button, root.getChildAt(1))

        // Tapping ice sends a report and turns that button into an undo. Tapping it again marks
        // lastReport undone and brings ice back.
        tap(root.getChildAt(2))
        assertEquals("ice", socket.sent.last { it.getString("t") == "report" }.getString("type"))
        assertEquals(listOf(fog, "↶\nотмена", "🎙"), labels(root))
        tap(root.getChildAt(2))
        assertTrue(HazardClient.lastReport.value!!.undone)
        assertEquals(listOf(fog, ice, "🎙"), labels(root))

        // Setting a passed hazard directly swaps the buttons for a vote prompt; child 3 is the no
        // button, which sends yes = false.
        HazardClient.passedReport.value = hazard(9, "fog", -200.0)
        idle()
        assertEquals(listOf("$fog\nещё есть?", "✓", "✕"), labels(root))
        tap(root.getChildAt(3))
        assertEquals(false, socket.sent.last().getBoolean("yes"))
        assertEquals(listOf(fog, ice, "🎙"), labels(root))

        // A drag from the fog button, 100 px right and 50 px down, moves the window x by 100 and
        // saves x and y to prefs.
        val lp = panel.layoutParams as WindowManager.LayoutParams
        val x = lp.x
        touch(root.getChildAt(1), MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(root.getChildAt(1), MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(root.getChildAt(1), MotionEvent.ACTION_UP, 110f, 60f)
        assertEquals(x + 100, lp.x)
        assertEquals(lp.x, Prefs.sp.getInt("overlay_x", -1))
        assertEquals(lp.y, Prefs.sp.getInt("overlay_y", -1))
        // Two frames in total, the ice report and the vote, show that the drag sent no fog report.
        assertEquals(2, socket.sent.count { it.getString("t") == "report" || it.getString("t") == "vote" })

        // The overlay goes away while the app is in the foreground; the flag is reset for later
        // tests.
        HazardClient.inForeground.value = true
        idle()
        assertNull(panel.overlayView)
        HazardClient.inForeground.value = false
    }

    @Test
    fun radioTakesGoToTheChannelAndIncomingVoiceMessagesPlay() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = online()
        // Reset so the await below sees a count that arrives after our own fix.
        HazardClient.onlineCount.value = 0
        drive(service, 0.0)
        await { HazardClient.onlineCount.value > 0 }   // the server has our position
        val other = Driver(server!!, "other@test.by")
        other.pos(100.0)
        // Blocks until the other driver receives a near frame after sending its position.
        other.next("near")
        // The mic is the overlay's last child.
        val mic = overlay(service).let { it.getChildAt(it.childCount - 1) }
        touch(mic, MotionEvent.ACTION_DOWN)
        assertTrue(PttRecorder.recordingState.value)
        assertEquals("🎙\nговорите", (mic as TextView).text.toString())
        val take = PttRecorder.recordFile!!
        // Gives the recorded file 300 bytes of content to upload.
        take.writeBytes(ByteArray(300) { it.toByte() })
        // The 1 200 ms of looper time between press and release is reported as a duration of 1.2
        // s.
        idle(1_200)
        touch(mic, MotionEvent.ACTION_UP)
        await { !PttRecorder.sendingState.value }
        val heard = other.next("chat").getJSONObject("item")
        assertEquals(listOf("voice", 1.2), listOf(heard.getString("kind"), heard.getDouble("dur")))
        // The take's file is gone once it has been sent.
        assertFalse(take.exists())
        VoicePlayer.paused = true   // the take resumed the voice queue

        val clip = ByteArray(500) { 7 }
        // The other driver posts 500 bytes to the HTTP radio endpoint on channel near with a 2.0 s
        // duration.
        val sent = OkHttpClient().newCall(Request.Builder().url(server!!.url() + "/v1/radio?ch=near&dur=2.0")
            .header("Authorization", "Bearer " + other.token).post(clip.toRequestBody("audio/mp4".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }
        // The client is expected to save the incoming clip as cacheDir/radio/<id>.m4a and to queue
        // it as a #file: entry after a #beep.
        val file = File(app.cacheDir, "radio/" + sent.getLong("id") + ".m4a")
        await { queued().contains("#file:" + file.absolutePath) }
        assertEquals(listOf("#beep", "#file:" + file.absolutePath), queued().takeLast(2))
        assertTrue(file.readBytes().contentEquals(clip))
    }

    @Test
    fun aFastCarNearbyChimesShowsOnTheOverlayAndGoesAfterTwentySecondsUnseen() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = online()
        HazardClient.onlineCount.value = 0
        drive(service, 0.0)
        await { HazardClient.onlineCount.value > 0 }
        // 45 m/s is 162 km/h, given 100 m north of us.
        Driver(server!!, "fast@test.by").pos(100.0, spd = 45.0)
        await { HelpNotifier.fastCars.value.isNotEmpty() }
        assertEquals(162, HelpNotifier.fastCars.value.values.first().speed)
        assertEquals(listOf("#chime", "f_fast"), queued().takeLast(2))
        val label = overlay(service).getChildAt(0) as TextView
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("🏎 162 км/ч", label.text.toString())
        // 21 s of looper time with no new sighting passes the 20 s limit, so the entry and the
        // label both go.
        idle(21_000)
        assertTrue(HelpNotifier.fastCars.value.isEmpty())
        assertEquals(View.GONE, label.visibility)
    }

    @Test
    fun phrasesPlayInTurnInTheDefaultVoiceWhereTheChosenOneLacksThemAndWaitWhileTheMicRecords() {
        // Every clip reports a 400 ms duration, so playback ends within the idle(500) below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // dmitri has no m_ask clip, so getVoiceResId falls back to the irina resource.
        Prefs.sp.edit().putString("voice", "dmitri").apply()
        assertEquals(R.raw.v_irina_m_ask, VoicePlayer.getVoiceResId(app, "m_ask"))
        VoicePlayer.paused = false
        // The first phrase starts at once and the second waits in the queue.
        VoicePlayer.say("m_start", "m_ask")
        idle()
        assertTrue(VoicePlayer.player!!.isPlaying)
        assertEquals(listOf("m_ask"), queued())
        // Starting a recording releases the player and leaves m_ask queued.
        assertTrue(PttRecorder.startRecording(app))
        idle(1_000)
        assertNull(VoicePlayer.player)
        assertEquals(listOf("m_ask"), queued())
        // After stopping the recording the queue resumes, so m_ask plays and the queue empties.
        PttRecorder.stopRecording(app, true)
        idle()
        assertTrue(VoicePlayer.player!!.isPlaying)
        assertTrue(queued().isEmpty())
        idle(500)
        assertFalse(VoicePlayer.playing)
        // The voice pref is removed so other tests get the default.
        Prefs.sp.edit().remove("voice").apply()
    }
}

/** Another driver on its own socket to the server stand-in. */
class Driver(server: StubServer, email: String) {
    /**
     * Registered as soon as the object is built; the token is public for HTTP calls made as this
     * driver.
     */
    val token = server.register(email)
    /**
     * Frames arrive on OkHttp's listener thread and reach the test thread through this queue.
     */
    private val got = LinkedBlockingQueue<JSONObject>()
    private val ws = OkHttpClient().newWebSocket(Request.Builder().url(server.url() + "/v1/ws")
        .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
    })

    fun send(o: JSONObject) = ws.send(o.toString())

    /**
     * Moves only north along the origin's meridian; spd is sent as given.
     */
    fun pos(north: Double, spd: Double = 0.0) = send(JSONObject().put("t", "pos").put("lat", LAT + north * M).put("lon", LON).put("spd", spd))

    /** The next frame of type [t]; others are skipped. */
    fun next(t: String): JSONObject {
        while (true) {
            // The 5 s limit applies to each frame, so a steady stream of other frames can keep the
            // wait going longer.
            val m = got.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $t")
            if (m.optString("t") == t) return m
        }
    }
}
