/*
 * Maps an action number to one activity command: request a battery-optimization exemption, open
 * overlay settings, zoom the map in or out, or turn on location tracking.
 */
package app.core

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import net.prinobex.supermap.MainActivity
import org.maplibre.android.camera.CameraUpdateFactory

class MainActivityAction(val activity: MainActivity, val action: Int) : () -> Unit {
        override fun invoke() { when (action) {
                            0 -> {
                                // The package: URI asks about this app alone; if starting it
                                // throws, the catch opens the general exemption list instead.
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
                                try {
                                    activity.startActivity(intent)
                                } catch (e: Exception) {
                                    // Fallback: open the battery optimization list
                                    val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                    activity.startActivity(fallback)
                                }
                            }
                            // Action 1 and any number outside 0 to 4 open overlay settings.
                            1 -> activity.openOverlaySettings()
                            // Zoom steps of one level in or out animate over 250 ms and do nothing
                            // while mapLibre is null.
                            2 -> activity.mapCtl.mapLibre?.animateCamera(CameraUpdateFactory.zoomBy(1.0), 250)
                            3 -> activity.mapCtl.mapLibre?.animateCamera(CameraUpdateFactory.zoomBy(-1.0), 250)
                            4 -> activity.mapCtl.setLocationTracking(true)
                            else -> activity.openOverlaySettings()
                        }
}
}
