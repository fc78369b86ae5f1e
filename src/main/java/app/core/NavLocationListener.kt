package app.core

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock
import net.prinobex.supermap.NavService

/**
 * Kind 0 is the primary source. Any other kind forwards fixes only after more than 15000 ms
 * without a kind 0 fix.
 */
class NavLocationListener(val service: NavService, private val kind: Int) : LocationListener {
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onLocationChanged(loc: Location) {
        when (kind) {
            // Only kind 0 updates timestamp, so fallback fixes never restart the 15 s window.
            // elapsedRealtime is unaffected by wall-clock changes.
            0 -> { service.timestamp = SystemClock.elapsedRealtime(); service.processLocation(loc) }
            else -> if (SystemClock.elapsedRealtime() - service.timestamp > 15000L) service.processLocation(loc)
        }
    }
}
