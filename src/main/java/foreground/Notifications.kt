package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat

/** Starts NavService in the foreground with notification 1 and the service types it needs. */
object Notifications {
    fun startMicForeground(service: Service, n: Notification) = ServiceCompat.startForeground(service, 1, n,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)

    fun startLocationForeground(service: Service, n: Notification) =
        ServiceCompat.startForeground(service, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
}
