/*
 * Runs once per process start, before any component: it points Prefs at the private "supermap"
 * preferences, hands HazardClient the application context, registers the notification channels
 * other code posts to by id, and starts the MapLibre engine.
 */
package net.prinobex.supermap

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import app.core.HazardClient
import core.Prefs
import org.maplibre.android.MapLibre

/** Process-level init: preferences, app context, notification channels, MapLibre engine. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.sp = getSharedPreferences("supermap", MODE_PRIVATE)
        HazardClient.appContext = applicationContext
        // Notification channels.
        getSystemService(NotificationManager::class.java).run {
            // NavService builds its ongoing notification on this "drive" channel; low importance
            // and no badge keep it quiet.
            createNotificationChannel(NotificationChannel("drive", "SuperMap включён", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
            // Hazard vote asks.
            createNotificationChannel(NotificationChannel("ask", "Опасность ещё на месте?", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
            // Nearby help requests.
            createNotificationChannel(NotificationChannel("help", "Просьбы о помощи рядом", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
            // Chat messages.
            createNotificationChannel(NotificationChannel("chat", "Сообщения чата", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null) })
            // The ask, help and chat channels are muted with setSound(null, null); this one keeps
            // the default sound.
            createNotificationChannel(NotificationChannel("info", "Помощь и обновления", NotificationManager.IMPORTANCE_HIGH))
        }
        MapLibre.getInstance(this)
    }
}
