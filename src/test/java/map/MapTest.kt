/*
 * Robolectric tests of the map screen that drive MainActivity's MapController and its MapLibre map
 * through the shared HazardClient and HelpNotifier flows and through taps on the composed UI.
 * setUp clears those process-wide flows and writes prefs that point at a StubServer needing no
 * account, with a token registered there directly. It then grants location, launches the activity
 * and waits for the soc-icon layer, so every test starts with a loaded style. Tests check what is
 * drawn by reading the GeoJSON sources hz-pt, hz-area and soc-pt, and turn lat/lon into screen
 * points for taps. Time moves only through waitUntil, which interleaves Compose idling,
 * main-looper time and short sleeps.
 */
package map

import android.Manifest
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.core.FastAlert
import app.core.HazardClient
import app.core.HazardTypes
import app.core.Help
import app.core.Helper
import app.core.HelpNotifier
import app.core.MapController
import core.Prefs
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.prinobex.supermap.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubConfig
import stub.server.StubServer

/** The map screen with its MapController over the MapLibre stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * requireAccount = false lets the map screen show instead of a login, and reportGapSec is
     * zeroed for these tests.
     */
    private val server = StubServer(StubConfig().apply { requireAccount = false; reportGapSec = 0 })
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * These are getters rather than stored values, so they follow activity after
     * theMapOpensAtTheLastFixTheServiceSaved relaunches it.
     */
    private val ctl: MapController get() = activity.mapCtl
    private val map: MapLibreMap get() = ctl.mapLibre!!

    @Before fun setUp() {
        // Silences the server's log output.
        server.log = {}
        server.start(0)
        // These flows live in objects that outlive one test, so values left by an earlier test are
        // cleared before the activity subscribes to them.
        HazardClient.reports.value = emptyMap()
        HazardClient.localReports.value = emptyMap()
        HazardClient.gpsLocation.value = null
        HelpNotifier.helpRequests.value = emptyMap()
        HelpNotifier.helpers.value = emptyMap()
        HelpNotifier.fastCars.value = emptyMap()
        val app = RuntimeEnvironment.getApplication()
        // clear() drops prefs left by earlier tests. The token is registered on the server itself,
        // so the app starts with a token the server accepts, and voice_on false keeps spoken
        // phrases out of these tests.
        app.getSharedPreferences("supermap", 0).edit().clear().putString("server", server.url())
            .putString("token", server.register("me@test.by")).putBoolean("voice_on", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // The presence of the soc-icon layer is taken to mean that the style has loaded and the
        // controller's layers have been added.
        waitUntil { ctl.style?.getLayer("soc-icon") != null }
    }

    @After fun tearDown() {
        // The activity is destroyed first, before the client and server it uses are stopped.
        scenario.close()
        HazardClient.stop()
        server.stop()
    }

    /**
     * Polls cond for up to 30 s of wall time. Each round lets Compose settle, moves the paused
     * main looper forward by stepMs so that delayed map work runs, and sleeps 5 ms so background
     * socket threads can progress.
     */
    private fun waitUntil(stepMs: Long = 50, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // The condition is checked before any stepping, so one that already holds returns without
        // advancing time.
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    /**
     * Returns the features last set on the named source of the current style; the !! throws if the
     * style or source is missing.
     */
    private fun features(source: String): List<Feature> = ctl.style!!.getSourceAs<GeoJsonSource>(source)!!.features

    /**
     * Uses the current projection, so the point is only valid until the camera moves again.
     */
    private fun screen(lat: Double, lon: Double): PointF = map.projection.toScreenLocation(LatLng(lat, lon))

    /** A tap through the window, as a finger would give it (the map fills the screen from its corner). */
    private fun tap(p: PointF) {
        // Compose click coordinates are relative to the root, while the projection gives map-view
        // coordinates, so the map view's offset in the window is added.
        val at = IntArray(2).also { activity.mapView.getLocationInWindow(it) }
        compose.onRoot().performTouchInput { click(Offset(p.x + at[0], p.y + at[1])) }
        compose.waitForIdle()
    }

    private fun fix(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }

    /**
     * The card title as the app renders it, emoji then two spaces then title; tests look for this
     * text to tell whether a hazard card is open.
     */
    private fun hazardCard(type: String) = HazardTypes.getHazardType(type).let { "${it.emoji}  ${it.title}" }

    /** Another driver reports a hazard on its own socket. */
    private fun otherDriverReports(type: String, lat: Double, lon: Double): Long {
        val got = LinkedBlockingQueue<JSONObject>()
        val req = Request.Builder().url(server.url() + "/v1/ws")
            .header("Authorization", "Bearer " + server.register("other@test.by")).build()
        val ws: WebSocket = OkHttpClient().newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
        })
        // The position frame goes out before the report on the same socket, so the server receives
        // them in that order.
        ws.send(JSONObject().put("t", "pos").put("lat", lat).put("lon", lon).toString())
        ws.send(JSONObject().put("t", "report").put("type", type).put("lat", lat).put("lon", lon).put("cid", "x").put("ago", 0).toString())
        // Other frames are skipped until report_ok arrives. Each poll waits up to 5 s, and a
        // silent socket fails the test; the socket is left open afterwards.
        while (true) {
            val m = got.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no report_ok")
            // Map features are matched against the id the server assigned here.
            if (m.optString("t") == "report_ok") return m.getJSONObject("item").getLong("id")
        }
    }

    @Test fun hazardInViewFromTheServerIsDrawnAndATapOnItOpensItsCard() {
        val c = map.cameraPosition.target
        // 0.002° of latitude is about 220 m and 0.003° of longitude is about 200 m at this
        // latitude, so the hazard lies near the centre of the view.
        val id = otherDriverReports("fog", c.latitude + 0.002, c.longitude + 0.003)
        // Moving the camera refetches the hazards in view.
        compose.onNodeWithText("+").performClick()
        // Both sources carry the hazard's id, and the area source must hold this hazard alone.
        waitUntil { features("hz-pt").any { it.getNumberProperty("id").toLong() == id } }
        assertTrue(HazardClient.localReports.value.containsKey(id))
        assertEquals(listOf(id), features("hz-area").map { it.getNumberProperty("id").toLong() })
        // The card is absent before the tap, so the later assertExists shows that the tap opened
        // it.
        compose.onNodeWithText(hazardCard("fog")).assertDoesNotExist()
        val h = HazardClient.localReports.value[id]!!
        // The tap goes where the client stored the hazard, not at the coordinates that were
        // reported.
        tap(screen(h.lat, h.lon))
        compose.onNodeWithText(hazardCard("fog")).assertExists()
    }

    @Test fun theMapOpensAtTheLastFixTheServiceSaved() {
        // The running activity is closed so the relaunch reads the saved position during startup.
        scenario.close()
        // The coordinates are stored as the raw bits of each Double in a Long pref, so the value
        // read back is exact, which the 1e-9 tolerance relies on.
        Prefs.sp.edit().putLong("last_lat", 54.1.toBits()).putLong("last_lon", 28.2.toBits()).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // Waits only for the map object, which is enough to read its camera.
        waitUntil { ctl.mapLibre != null }
        assertEquals(54.1, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(28.2, map.cameraPosition.target.longitude, 1e-9)
    }

    @Test fun themeFollowsThePrefAndTheSystem() {
        // With no map_theme pref the style starts Light. Bumping refreshCounter is how the test
        // makes the activity apply map_theme 2.
        assertEquals("Light", ctl.style!!.name)
        val prefs = Prefs.sp
        prefs.edit().putInt("map_theme", 2).commit()
        activity.refreshCounter.intValue++
        waitUntil { ctl.style?.name == "Dark" }
        // The map view's background changes with the theme too; the value is an opaque ARGB int.
        assertEquals(0xFF1B1E23.toInt(), (activity.mapView.background as ColorDrawable).color)
        // Mode 1 is light even at night; mode 0 follows the system; an unchanged result keeps the style.
        runBlocking { ctl.setTheme(1, true) }
        waitUntil { ctl.style?.name == "Light" }
        runBlocking { ctl.setTheme(0, true) }
        waitUntil { ctl.style?.name == "Dark" }
        // The loaded style is kept so assertSame can show that setTheme(2, false), which also
        // resolves to Dark, loaded no new style.
        val loaded = ctl.style
        runBlocking { ctl.setTheme(2, false) }
        // Runs all queued main-thread work, so a pending style load would have replaced ctl.style
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(loaded, ctl.style)
    }

    @Test fun zoomButtonsStepTheCameraByOne() {
        val z = map.cameraPosition.zoom
        compose.onNodeWithText("+").performClick()
        // The zoom is checked right after the click with no waiting, so each step must apply at
        // once.
        assertEquals(z + 1, map.cameraPosition.zoom, 1e-9)
        // The button's text is U+2212 MINUS SIGN, not an ASCII hyphen, so the match must use that
        // character.
        compose.onNodeWithText("\u2212").performClick()
        compose.onNodeWithText("\u2212").performClick()
        assertEquals(z - 1, map.cameraPosition.zoom, 1e-9)
    }

    @Test fun followTracksFixesUntilToggledOffOrDraggedAway() {
        val lc = map.locationComponent
        // Follow starts on, and the location component tracks the GPS.
        assertTrue(ctl.follow.value)
        assertEquals(CameraMode.TRACKING_GPS, lc.cameraMode)
        HazardClient.gpsLocation.value = fix(53.95, 27.6)
        // Exact equality holds because tracking puts the camera on the fix itself.
        waitUntil { map.cameraPosition.target.latitude == 53.95 }
        ctl.toggleFollow()
        assertFalse(ctl.follow.value)
        assertEquals(CameraMode.NONE, lc.cameraMode)
        HazardClient.gpsLocation.value = fix(53.96, 27.61)
        // With follow off the camera stays put, so the wait is on the component's last location;
        // the next assert checks that the camera did not move.
        waitUntil { lc.lastKnownLocation?.latitude == 53.96 }
        assertEquals(53.95, map.cameraPosition.target.latitude, 1e-9)
        ctl.toggleFollow()
        // Turning follow back on recentres on the latest fix at once.
        assertEquals(53.96, map.cameraPosition.target.latitude, 1e-9)
        // A drag on the map ends tracking and turns the follow button off.
        val t = SystemClock.uptimeMillis()
        // All four raw events share one timestamp and move 120 px right in two steps, which the
        // map's gesture handling takes as a drag.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_MOVE to 220f, MotionEvent.ACTION_UP to 220f)
            .forEach { (a, x) -> activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, 100f, 0)) }
        assertFalse(ctl.follow.value)
        assertEquals(CameraMode.NONE, lc.cameraMode)
    }

    @Test fun helpHelperAndFastCarMarkersAppearAndFlyToShowsAHelp() {
        val now = System.currentTimeMillis() / 1000
        // created and expires are epoch seconds, and the expiry is an hour away.
        val help = Help(7, "jump", 53.91, 27.57, now, now + 3600, "Ivan", emptyList<Any>(), false, false)
        // Help 8 is a copy of help 7 with a different kind and mine = true, which changes the
        // prefix of its label below.
        HelpNotifier.helpRequests.value = mapOf(7L to help, 8L to help.copy(id = 8, kind = "tow", mine = true))
        HelpNotifier.helpers.value = mapOf(13L to Helper(13, "Petr", 53.905, 27.56, 900))
        HelpNotifier.fastCars.value = mapOf(301L to FastAlert(301, 53.9, 27.55, 162, 350, SystemClock.elapsedRealtime()))
        waitUntil { features("soc-pt").size == 4 }
        // Features are expected in this order, helps then helpers then fast cars, with each label
        // built for its kind.
        assertEquals(
            listOf("help" to "Ivan: прикурить", "help" to "Вы: tow", "helper" to "Petr", "fast" to "162 км/ч"),
            features("soc-pt").map { it.getStringProperty("kind") to it.getStringProperty("label") }
        )
        // flyTo is expected to turn follow off, centre on the help and zoom to 15; the values are
        // read straight after the call.
        ctl.flyTo(help)
        assertFalse(ctl.follow.value)
        assertEquals(53.91, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(15.0, map.cameraPosition.zoom, 1e-9)
    }

    @Test fun aHelpMarkerTakesTheTapBeforeAHazardButAHelperDoesNot() {
        val now = System.currentTimeMillis() / 1000
        val c = map.cameraPosition.target
        // The hazard and the helper sit exactly at the camera centre, so one tap hits both.
        val hz = app.core.Hazard(5, "pothole", c.latitude, c.longitude, now, now + 3600, 0, 0, "ok", false, "")
        HazardClient.reports.value = mapOf(5L to hz)
        HelpNotifier.helpers.value = mapOf(13L to Helper(13, "Petr", c.latitude, c.longitude, 900))
        waitUntil { features("hz-pt").size == 1 && features("soc-pt").size == 1 }
        val helps = ArrayList<Long>()
        // Collects the help ids the controller reports on tap. It stays empty after the first tap,
        // where the hazard card opens instead of the helper taking the tap.
        ctl.onPointClick = { helps += it }
        tap(screen(c.latitude, c.longitude))
        compose.onNodeWithText(hazardCard("pothole")).assertExists()
        // A help placed at the same point must now take the tap ahead of the hazard.
        HelpNotifier.helpRequests.value = mapOf(9L to Help(9, "jump", c.latitude, c.longitude, now, now + 3600, "Ivan", emptyList<Any>(), false, false))
        waitUntil { features("soc-pt").size == 2 }
        tap(screen(c.latitude, c.longitude))
        assertEquals(listOf(9L), helps)
    }

    @Test fun theHazardCircleTakesTapsBesideTheIconAndMarkersSurviveAStyleChange() {
        val now = System.currentTimeMillis() / 1000
        val c = map.cameraPosition.target
        // Tracking is turned off so the camera set by hand below stays where it is put.
        ctl.setLocationTracking(false)
        // Zoom 16 fixes the metres-to-pixels scale at which the 30 m and 60 m points are tested.
        map.cameraPosition = org.maplibre.android.camera.CameraPosition.Builder().target(c).zoom(16.0).build()
        val hz = app.core.Hazard(6, "obstacle", c.latitude, c.longitude, now, now + 3600, 0, 0, "new", false, "")
        HazardClient.reports.value = mapOf(6L to hz)
        // The helper is far from the hazard; it only gives soc-pt a feature to count after the
        // style change.
        HelpNotifier.helpers.value = mapOf(13L to Helper(13, "Petr", 53.0, 27.0, 900))
        waitUntil { features("hz-pt").size == 1 && features("soc-pt").size == 1 }
        // A new style starts with empty sources; its loader pushes the markers in again.
        runBlocking { ctl.setTheme(2, false) }
        waitUntil { ctl.style?.name == "Dark" }
        assertEquals(1, features("soc-pt").size)
        // A hazard with status new is expected to carry ok = false, and that property must survive
        // the reload.
        assertEquals(false, features("hz-pt").single().getBooleanProperty("ok"))
        // 30 m north is beyond the icon but inside the 45 m circle; 60 m is outside both.
        val p30 = screen(c.latitude + 30 / 111_320.0, c.longitude)
        val p60 = screen(c.latitude + 60 / 111_320.0, c.longitude)
        // Nothing in the icon layer is hit at 30 m, so a card that opens there can only come from
        // the circle.
        assertTrue(map.queryRenderedFeatures(p30, "hz-icon").isEmpty())
        // The far tap goes first, so a card it opened by mistake cannot be credited to the near
        // tap.
        tap(p60)
        compose.onNodeWithText(hazardCard("obstacle")).assertDoesNotExist()
        tap(p30)
        compose.onNodeWithText(hazardCard("obstacle")).assertExists()
    }
}
