/*
 * Checks the service's location rules on a service built by the base class without being started:
 * which reported hazards count as ahead, when distance-step warnings are queued, how often the
 * passed-hazard question is asked, when network locations replace GPS, and when short push-to-talk
 * takes are dropped. Each test seeds HazardClient.reports and feeds locations through
 * processLocation or the listeners. It lets time pass with idle, then reads Alerts, the queued
 * speech items, AlertState or HazardClient flows.
 */
package service

import android.location.LocationManager
import app.core.AlertState
import app.core.HazardClient
import app.core.Prefs
import app.core.PttRecorder
import core.Alerts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the hazard-ahead, location and radio jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : ServiceTestBase() {
    @Test
    fun onlyHazardsInTheConeAheadWhileMovingCount() {
        val service = service(start = false)
        // 40° off the heading: outside the 30° cone at 300 m, inside the 50° cone at 150 m.
        HazardClient.reports.value = mapOf(1L to hazard(1, "fog", 230.0, 193.0))
        service.processLocation(fix(0.0))
        assertNull(Alerts.ahead.value)
        HazardClient.reports.value = mapOf(2L to hazard(2, "fog", 115.0, 96.0))
        service.processLocation(fix(0.0))
        assertEquals(2L, Alerts.ahead.value?.hazard?.id)
        // Behind us, or standing still: nothing ahead.
        HazardClient.reports.value = mapOf(3L to hazard(3, "fog", -150.0))
        service.processLocation(fix(0.0))
        assertNull(Alerts.ahead.value)
        HazardClient.reports.value = mapOf(4L to hazard(4, "fog", 150.0))
        // With the bearing removed the location gives no direction to look along, so nothing is
        // reported ahead.
        service.processLocation(fix(0.0, speed = 1f).apply { removeBearing() })
        assertNull(Alerts.ahead.value)
    }

    @Test
    fun stepsFollowTheAlertDistance() {
        Prefs.sp.edit().putInt("alert_dist", 500).apply()
        val service = service(start = false)
        HazardClient.reports.value = mapOf(5L to hazard(5, "ice", 700.0))
        service.processLocation(fix(0.0))
        // At 700 m the hazard is beyond the 500 m alert distance set above, so the first location
        // reports nothing.
        assertNull(Alerts.ahead.value)
        // The locations step north toward the hazard at 700 m. The expected queue below holds
        // chime, type and distance once for each step crossed.
        for (north in listOf(230.0, 300.0, 420.0, 520.0, 600.0)) { service.processLocation(fix(north)); idle(1_000) }
        // 470 m gives step 500; 400 m repeats nothing; 280 m gives 300; 180 and 100 m repeat nothing.
        assertEquals(listOf("#chime", "t_ice", "d_500", "#chime", "t_ice", "d_300"), queued())
        // The alert distance is a shared preference, so it is removed to keep later tests on the
        // default.
        Prefs.sp.edit().remove("alert_dist").apply()
    }

    @Test
    fun atMostOneAskEveryNinetySeconds() {
        val service = service(start = false)
        // Hazards at 200, 400 and 600 m north; the locations run from 0 to 1000 m in 100 m steps a
        // second apart, passing all three within about ten seconds.
        HazardClient.reports.value = (1L..3L).associateWith { hazard(it, "animals", 200.0 * it) }
        for (north in 0..10) { service.processLocation(fix(north * 100.0)); idle(1_000) }
        // Passed 1 (asked), 2 and 3 within 90 s: one ask only.
        assertEquals(1L, HazardClient.passedReport.value?.id)
        assertEquals(1, queued().count { it == "m_ask" })
        // Every approach recorded as near is also marked asked, although only one question was
        // queued.
        assertTrue(AlertState.approaches.values.all { it.asked || !it.wasNear })
        // After the 90 s gap, a new hazard at 1200 m, passed by locations at 1100 to 1300 m,
        // becomes the passed report again.
        idle(90_000)
        HazardClient.reports.value = mapOf(4L to hazard(4, "animals", 1200.0))
        for (north in 11..13) { service.processLocation(fix(north * 100.0)); idle(1_000) }
        assertEquals(4L, HazardClient.passedReport.value?.id)
    }

    @Test
    fun networkFixesStandInOnlyAfterFifteenSecondsWithoutGps() {
        val service = service(start = false)
        service.gpsListener.onLocationChanged(fix(0.0))
        idle(14_000)
        // 14 s after the GPS location the network one is ignored, and the shown location keeps the
        // GPS provider.
        service.networkListener.onLocationChanged(fix(50.0, provider = LocationManager.NETWORK_PROVIDER))
        assertEquals(LocationManager.GPS_PROVIDER, HazardClient.gpsLocation.value?.provider)
        idle(2_000)
        // At 16 s, past 15 s without GPS, the network location is taken.
        service.networkListener.onLocationChanged(fix(60.0, provider = LocationManager.NETWORK_PROVIDER))
        assertEquals(LocationManager.NETWORK_PROVIDER, HazardClient.gpsLocation.value?.provider)
    }

    @Test
    fun takesShorterThanSixTenthsOfASecondAreDropped() {
        assertTrue(PttRecorder.startRecording(app))
        // The file holds ten bytes, so only the 500 ms length can explain the drop: stopping sends
        // nothing and deletes the file.
        val take = PttRecorder.recordFile!!.apply { writeBytes(ByteArray(10)) }
        idle(500)
        PttRecorder.stopRecording(app, false)
        assertFalse(PttRecorder.sendingState.value)
        assertFalse(take.exists())
        // A 600 ms take is long enough and is sent.
        assertTrue(PttRecorder.startRecording(app))
        idle(600)
        PttRecorder.stopRecording(app, false)
        assertTrue(PttRecorder.sendingState.value)
    }
}
