/*
 * Runs drive mode as a foreground service. onStartCommand either handles a one-shot action sent by
 * notification buttons (stop, refresh, report, vote) or, on a plain start, registers GPS and
 * network location listeners, takes a partial wake lock, connects or asks for login, and launches
 * the background jobs in its own scope. processLocation takes a fix, records it in HazardClient
 * and preferences, and derives speed and heading against AlertState.lastLocation. It then walks
 * the current reports to pick the nearest hazard ahead, speak distance alerts and ask for a vote
 * after one is passed. HazardClient.navServiceRunning keeps tracking from starting twice and tells
 * onDestroy whether teardown is still due.
 */
package net.prinobex.supermap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.core.AheadHazard
import core.AlertState
import core.ApproachState
import app.core.HazardClient
import app.core.NavLocationListener
import app.core.NavPrefetchJob
import app.core.NavRefreshJob
import app.core.NavServiceJob
import app.core.ObserveDismissJob
import app.core.ObserveOverlayPrefsJob
import app.core.ObserveReminderJob
import app.core.ObserveStateJob
import app.core.ObserveUpdateFlowJob
import app.core.OverlayController
import app.core.PeriodicPoller
import core.Prefs
import app.core.PttRecorder
import app.core.notifyAlert
import app.core.notifyAsk
import core.SpeechHandler
import core.hazardType
import foreground.Notifications
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service: tracks location (GPS and network), announces hazards ahead
 * (chime + spoken distance) and asks for a vote on hazards that were just passed.
 * Stopped from the notification's "stop" action.
 */
class NavService : Service() {
    /**
     * SupervisorJob means one failing job does not cancel its siblings; the whole scope is
     * cancelled in onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set in onCreate; onStartCommand and onDestroy both rely on it.
     */
    lateinit var locationManager: LocationManager
    // Held while tracking so location updates keep arriving with the screen off.
    var wakeLock: PowerManager.WakeLock? = null
    var timestamp = 0L
    var overlay: OverlayController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, matches no action and takes the plain start path
        // below.
        when (intent?.action) {
            "stop" -> {
                // Cleared first so that the later onDestroy sees tracking as already torn down and
                // does not repeat it.
                HazardClient.navServiceRunning.value = false
                HazardClient.stop()
                overlay?.removeOverlay()
                PttRecorder.stopRecording(this, true)
                // Errors from removeUpdates are swallowed so the rest of the shutdown still runs.
                try {
                    locationManager.removeUpdates(gpsListener)
                    locationManager.removeUpdates(networkListener)
                } catch (_: Exception) {
                }
                wakeLock?.takeIf { it.isHeld }?.release()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            // Re-posts the foreground notification and bumps the refresh counter.
            "refresh" -> {
                showForegroundNotification()
                // Incrementing gives observers of reloadCounter a new value on every refresh, even
                // when nothing else changed.
                HazardClient.reloadCounter.value = HazardClient.reloadCounter.value + 1
                return START_STICKY
            }
            // Quick report tapped in the notification: send immediately, no UI.
            "report" -> {
                // Without a "type" extra nothing is sent.
                intent.getStringExtra("type")?.let { HazardClient.reportHazard(it) }
                return START_STICKY
            }
            // Vote button tapped on an ask notification.
            "vote" -> {
                val id = intent.getLongExtra("id", 0L)
                val yes = intent.getBooleanExtra("yes", false)
                // On an id present in both maps, the reports entry wins; a missing id
                // (default 0) only dismisses the notification.
                val marker = (HazardClient.localReports.value + HazardClient.reports.value)[id]
                if (marker != null) HazardClient.voteHazard(marker, yes)
                getSystemService(NotificationManager::class.java).cancel(2)
                return START_STICKY
            }
        }
        // Every plain start re-posts the foreground notification, even when tracking is already
        // running.
        showForegroundNotification()
        if (HazardClient.navServiceRunning.value) return START_STICKY   // already tracking
        // Without fine location the service stops and navServiceRunning stays false, so a later
        // start tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_STICKY
        }

        HazardClient.navServiceRunning.value = true
        // Each provider is registered in its own try, so a missing or failing provider does not
        // block the other. GPS reports every 1 s and network every 5 s, with no minimum distance,
        // and callbacks arrive on the main looper.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, gpsListener, Looper.getMainLooper())
        } catch (_: Exception) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 0f, networkListener, Looper.getMainLooper())
        } catch (_: Exception) {
        }
        // Instant first fix from the OS cache; skipped if older than 60 s.
        @SuppressLint("MissingPermission")
        val cached: Location? = try {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) {
            null
        }
        // Both timestamps are elapsed-realtime nanoseconds, so the age check is unaffected by
        // wall-clock changes.
        if (cached != null && SystemClock.elapsedRealtimeNanos() - cached.elapsedRealtimeNanos < 60_000_000_000L) {
            processLocation(cached)
        }
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Acquired with no timeout; it is released only by the "stop" action or by onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "supermap:drive").also { it.acquire() }
        HazardClient.enabled = true
        // An empty or missing token asks for login instead of connecting; an existing socket is
        // left as it is.
        val token = Prefs.sp.getString("token", "") ?: ""
        if (token.isEmpty()) {
            HazardClient.requestLogin()
        } else if (HazardClient.socket == null) {
            HazardClient.connect()
        }
        SpeechHandler.say("m_start")
        // Each job runs in its own coroutine, so one can fail without stopping the rest, and
        // scope.cancel ends them all together.
        scope.launch { ObserveOverlayPrefsJob(this@NavService) }
        scope.launch { ObserveDismissJob(this@NavService) }
        scope.launch { ObserveReminderJob(this@NavService) }
        scope.launch { ObserveUpdateFlowJob(this@NavService) }
        scope.launch { NavServiceJob(this@NavService).run() }
        scope.launch { NavRefreshJob(this@NavService) }
        scope.launch { NavPrefetchJob(this@NavService) }
        scope.launch { PeriodicPoller() }
        scope.launch { ObserveStateJob(this@NavService) }
        return START_STICKY
    }

    fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity, reusing it if it is already on top.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val b = Notification.Builder(this, "drive")
            .setSmallIcon(R.drawable.ic_road).setContentTitle("SuperMap")
            .setContentText(text).setContentIntent(tap).setOngoing(true).setOnlyAlertOnce(true)
        // Single-tap quick reports right from the lock-screen / shade: these go to the
        // "report" action above and fire immediately.
        Prefs.overlayTypes().take(2).forEachIndexed { i, id ->
            val h = hazardType(id)
            val label = "${h.emoji} ${h.name}"
            val open = PendingIntent.getService(
                this, 10 + i,
                Intent(this, NavService::class.java).setAction("report")
                    .putExtra("type", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            b.addAction(Notification.Action.Builder(null, label, open).build())
        }
        b.addAction(
            Notification.Action.Builder(
                null, "Выключить",
                PendingIntent.getService(
                    this, 1,
                    Intent(this, NavService::class.java).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            ).build()
        )
        return b.build()
    }

    /**
     * Tries the microphone foreground start on API 30+ when mic permission is granted. If that
     * throws, or does not apply, it uses the location foreground start on API 29+, or plain
     * startForeground with id 1 on older devices.
     */
    fun showForegroundNotification() {
        val notification = buildNotification("Слежу за дорогой")
        if (Build.VERSION.SDK_INT >= 30 && PttRecorder.hasMicPermission(this)) {
            try {
                Notifications.startMicForeground(this, notification)
                return
            } catch (_: Exception) {
                // fall through to the plain foreground start below
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Notifications.startLocationForeground(this, notification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notification)
        }
    }

    /**
     * Teardown is guarded by navServiceRunning so it is skipped after the "stop" action has
     * already done it. Overlay removal and scope cancellation run in every case.
     */
    override fun onDestroy() {
        if (HazardClient.navServiceRunning.value) {
            HazardClient.navServiceRunning.value = false
            HazardClient.stop()
            try {
                locationManager.removeUpdates(gpsListener)
                locationManager.removeUpdates(networkListener)
            } catch (_: Exception) {
            }
            wakeLock?.takeIf { it.isHeld }?.release()
        }
        overlay?.removeOverlay()
        scope.cancel()
        super.onDestroy()
    }

    // --- location -----------------------------------------------------------

    val gpsListener = NavLocationListener(this, 0)
    /**
     * The two listeners differ only by the index passed with the service. removeUpdates in stop
     * and onDestroy needs these same instances.
     */
    val networkListener = NavLocationListener(this, 1)

    /** Handles a new fix: stores it, estimates speed and heading, offers a vote on a
     *  hazard just passed and announces the nearest hazard ahead. */
    fun processLocation(location: Location) {
        // isMock exists from API 31; older devices use the deprecated isFromMockProvider.
        @Suppress("DEPRECATION")
        val mock = if (Build.VERSION.SDK_INT >= 31) location.isMock else location.isFromMockProvider
        // Published before the accuracy filter, so even a fix that is dropped still updates the
        // mock flag.
        HazardClient.mockLocation.value = mock
        // Coarse fixes are ignored once a position is known.
        if (location.hasAccuracy() && location.accuracy > 80f && HazardClient.location.value != null) {
            // For example, a 120 m fix arriving after any accepted fix is dropped. The very first
            // fix is accepted at any accuracy.
            return
        }
        HazardClient.location.value = location
        // SharedPreferences has no double type, so each coordinate is stored as its raw bits in a
        // long; reading it back needs Double.fromBits.
        Prefs.sp.edit().putLong("last_lat", location.latitude.toBits()).apply()
        Prefs.sp.edit().putLong("last_lon", location.longitude.toBits()).apply()
        HazardClient.sendPosition(location, false)

        val previous = AlertState.lastLocation
        // Without a reported speed, it divides distance by time since AlertState.lastLocation; for
        // example, 30 m over 2 s gives 15 m/s. A zero or negative interval, or no previous fix,
        // gives 0.
        val speed = when {
            location.hasSpeed() -> location.speed
            previous != null -> {
                val seconds = (location.elapsedRealtimeNanos - previous.elapsedRealtimeNanos) / 1e9f
                if (seconds > 0f) previous.distanceTo(location) / seconds else 0f
            }
            else -> 0f
        }
        // The reported bearing is trusted only above 2.5 m/s. Otherwise the course from
        // lastLocation is used after more than 15 m of movement, shifted from bearingTo's
        // -180..180 range to 0..360 (-90 becomes 270). Null when neither applies.
        val heading: Float? = when {
            location.hasBearing() && speed > 2.5f -> location.bearing
            previous != null && previous.distanceTo(location) > 15f -> {
                val bearingTo = previous.bearingTo(location)
                if (bearingTo < 0f) bearingTo + 360f else bearingTo
            }
            else -> null
        }
        // lastLocation advances only after more than 15 m of movement or when a heading exists, so
        // slow creep builds up into one longer baseline instead of many tiny steps.
        if (previous == null || previous.distanceTo(location) > 15f || heading != null) {
            AlertState.lastLocation = location
        }

        val hazards = HazardClient.reports.value
        val approaches = AlertState.approaches
        // Keeps approach state only for ids still present in reports.
        approaches.keys.retainAll(hazards.keys)
        // Wall-clock seconds, compared with hazard.time in the 600-second check below.
        val now = System.currentTimeMillis() / 1000
        var ahead: AheadHazard? = null
        for (hazard in hazards.values) {
            // distanceBetween fills result[0] with the distance in metres and result[1] with the
            // initial bearing in degrees, in the range -180..180.
            val result = FloatArray(2)
            Location.distanceBetween(location.latitude, location.longitude, hazard.lat, hazard.lon, result)
            val distance = result[0]
            var bearing = result[1]
            if (bearing < 0f) bearing += 360f
            val id = hazard.id
            val state = approaches.getOrPut(id) {
                ApproachState(announced = 0, minDistance = Float.MAX_VALUE, wasNear = false, asked = false)
            }
            if (distance < 45f) state.wasNear = true
            // Came close and is now moving away: ask once whether the hazard is still there.
            if (state.wasNear && !state.asked && distance > 90f && distance > state.minDistance + 40f) {
                // For example, with a closest point of 30 m and the hazard now 95 m away, 95 > 90
                // and 95 > 30 + 40, so a vote is asked. asked is set even when preferences or the
                // throttle suppress the ask, so it is not retried during this approach.
                state.asked = true
                if (Prefs.sp.getBoolean("ask_votes", true) && !hazard.mine && hazard.myVote.isEmpty() &&
                    !AlertState.votedIds.contains(id)) {
                    val elapsed = SystemClock.elapsedRealtime()
                    // A single 90 s throttle on elapsedRealtime applies across all hazards.
                    if (elapsed - AlertState.lastAskAt >= 90_000L) {
                        AlertState.lastAskAt = elapsed
                        HazardClient.passedReport.value = hazard
                        SpeechHandler.say("m_ask")
                        HazardClient.scope.launch { HazardClient.notifyAsk(hazard) }
                    }
                }
            }
            // Updated after the ask check, so that check compares against the minimum from earlier
            // fixes.
            if (distance < state.minDistance) state.minDistance = distance
            // Beyond 1.6 km the state is discarded, so a later approach to the same hazard can be
            // announced and asked about again.
            if (distance > 1600f) {
                approaches.remove(id)
            } else if (heading != null && !(speed < 2.5f) && (!hazard.mine || now - hazard.time >= 600L)) {
                // Only hazards roughly in the direction of travel.
                val tolerance = if (distance > 200f) 30f else 50f
                // (heading - bearing + 540) % 360 - 180 gives the signed difference in -180..180.
                // For heading 350 and bearing 10: 880 % 360 = 160, and 160 - 180 = -20, which is
                // within tolerance.
                if (!(abs((heading - bearing + 540f) % 360f - 180f) > tolerance)) {
                    // The alert range comes from the "alert_dist" preference, 1000 m by default.
                    if (!(distance > Prefs.sp.getInt("alert_dist", 1000))) {
                        if (ahead == null || distance < ahead.distance) {
                            ahead = AheadHazard(hazard, distance.toInt())
                        }
                        // Rounds the distance up to the smallest entry of alertSteps that is at
                        // least that far, or 1000 when no entry is.
                        val step = AlertState.alertSteps.firstOrNull { it >= distance } ?: 1000
                        val announced = state.announced
                        // Announces on first entry (announced is 0). It announces once more when
                        // the first step was 500 or more and the hazard comes within 300 m; the
                        // new step then ends further repeats whenever it is below 500.
                        if (announced == 0 || announced >= 500 && distance <= 300f) {
                            state.announced = step
                            SpeechHandler.say("#chime", "t_" + hazard.type, "d_$step")
                            notifyAlert(this)
                        }
                    }
                }
            }
        }
        // Null when no hazard qualifies, which clears any earlier ahead value.
        AlertState.ahead.value = ahead
    }
}
