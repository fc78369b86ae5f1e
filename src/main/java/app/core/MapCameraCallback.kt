package app.core

import android.content.Context
import net.prinobex.supermap.MainActivity
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

/**
 * When kind is 0, the callback returns the map view. For any other kind it treats arg as a Help and
 * moves the camera there.
 */
internal class MapCameraCallback(private val activity: MainActivity, private val kind: Int) : (Any) -> Any {
        override fun invoke(arg: Any): Any {
            return when (kind) {
                0 -> {
                    val it = arg as Context
                    activity.mapCtl.mapView
                }
                else -> {
                    val it = arg as Help
                    activity.mapCtl.apply {
                        // Tracking is turned off first so the location component does not pull the
                        // camera back to the user.
                        setLocationTracking(false)
                        // Animates to zoom 15 over 600 ms. Nothing happens while mapLibre is null.
                        mapLibre?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(LatLng(it.lat, it.lon), 15.0), 600
                        )
                    }
                    Unit
                }
            }
        }
    }
