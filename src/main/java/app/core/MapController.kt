package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.util.TypedValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.prinobex.supermap.MainActivity
import net.prinobex.supermap.R
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The map screen's controller: owns the MapLibre map once it is ready, its style (light or dark),
 * the hazard and people layers' data, and the follow (location tracking) flag. The bodies are the
 * existing pieces: MapReadyCallback, MapStyleLoader, MapModeUpdateJob, syncMapFeatures,
 * ForceLocationJob, MainActivityAction and MapCameraCallback.
 */
class MapController(val activity: MainActivity, val mapView: MapView) {
    val context: Context get() = activity
    var mapLibre: MapLibreMap? = null
    var style: Style? = null
    /** The dark-style flag; null until the first theme is set. */
    var darkStyle: Boolean? = null
    /** The last hazards and people shown, pushed again into each newly loaded style. */
    var areas: Map<Long, Hazard> = emptyMap()
    var points: List<Feature> = emptyList()
    val followState = MutableStateFlow(true)
    val follow: StateFlow<Boolean> get() = followState
    val reportClicks = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    var onAreaClick: (Long) -> Unit = { reportClicks.tryEmit(it) }
    var onPointClick: (Long) -> Unit = HelpMarkerClick(1)
    private var started = false

    fun start() {
        if (started) return
        started = true
        mapView.getMapAsync(MapReadyCallback(this))
    }

    /** Loads the plain light or dark style shipped in res/raw; MapStyleLoader fills it. */
    fun applyStyle(dark: Boolean) {
        val map = mapLibre ?: return
        style = null
        val json = context.resources.openRawResource(if (dark) R.raw.map_dark else R.raw.map_light)
            .bufferedReader().use { it.readText() }
        map.setStyle(Style.Builder().fromJson(json), MapStyleLoader(this, map))
    }

    /** Mode 0 follows the system's night mode, 1 is light and 2 is dark (pref map_theme). */
    suspend fun setTheme(mode: Int, dark: Boolean) = MapModeUpdateJob(activity, mode, dark).run()

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /** A white disc with a coloured disc 2.5 dp inside it and the emoji centred on top. */
    fun createMarkerIcon(emoji: String, color: Int, sizeDp: Float): Bitmap {
        val size = dpToPx(sizeDp)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = size / 2f
        p.color = Color.WHITE
        c.drawCircle(r, r, r, p)
        p.color = color
        c.drawCircle(r, r, r - dpToPx(2.5f), p)
        p.textSize = size * 0.5f
        p.textAlign = Paint.Align.CENTER
        c.drawText(emoji, r, r - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2, p)
        return out
    }

    /**
     * Hazards become an icon point (hz-pt: id, type, ok) and a 45 m circle (hz-area: id, ok,
     * color), the distance at which NavService counts a hazard as reached.
     */
    fun showHazards(map: Map<Long, Hazard>) {
        areas = map
        val s = style ?: return
        val icons = map.values.map { h ->
            Feature.fromGeometry(Point.fromLngLat(h.lon, h.lat)).apply {
                addNumberProperty("id", h.id)
                addStringProperty("type", h.type)
                addBooleanProperty("ok", h.status == "ok")
            }
        }
        val circles = map.values.map { h ->
            Feature.fromGeometry(circle(h.lat, h.lon, 45.0)).apply {
                addNumberProperty("id", h.id)
                addBooleanProperty("ok", h.status == "ok")
                addStringProperty("color", "#%06X".format(HazardTypes.getHazardType(h.type).color and 0xFFFFFF))
            }
        }
        s.getSourceAs<GeoJsonSource>("hz-pt")?.setGeoJson(FeatureCollection.fromFeatures(icons))
        s.getSourceAs<GeoJsonSource>("hz-area")?.setGeoJson(FeatureCollection.fromFeatures(circles))
    }

    fun showReports(map: Map<Long, Hazard>) = showHazards(map)

    fun showPeople(helps: Map<Long, Help>, helpers: Map<Long, Helper>, fast: Map<Long, FastAlert>) =
        syncMapFeatures(activity, MutableStateFlow(helps), MutableStateFlow(helpers), MutableStateFlow(fast))

    suspend fun updateLocation(l: Location) = ForceLocationJob(mutableStateOf(l), activity).run()

    /** Safe before the style loads: the flag is applied again once the puck is activated. */
    fun setLocationTracking(on: Boolean) {
        followState.value = on
        val lc = mapLibre?.locationComponent ?: return
        if (lc.isLocationComponentActivated) lc.cameraMode = if (on) CameraMode.TRACKING_GPS else CameraMode.NONE
    }

    fun toggleFollow() = setLocationTracking(!followState.value)

    fun zoomIn() = MainActivityAction(activity, 2).invoke()

    fun zoomOut() = MainActivityAction(activity, 3).invoke()

    fun flyTo(p: Help) {
        MapCameraCallback(activity, 1).invoke(p)
    }

    private fun circle(lat: Double, lon: Double, meters: Double): Polygon {
        val dLat = meters / 111_320.0
        val dLon = dLat / cos(Math.toRadians(lat))
        val ring = (0..32).map { val a = 2 * PI * (it % 32) / 32; Point.fromLngLat(lon + dLon * sin(a), lat + dLat * cos(a)) }
        return Polygon.fromLngLats(listOf(ring))
    }
}

/** The help-marker tap: opens the help request as its notification's "help:<id>" link does. */
class HelpMarkerClick(private val kind: Int) : (Long) -> Unit {
    override fun invoke(id: Long) = HazardClient.links.open("help:$id")
}

/** Each time the camera settles, refetches the hazards in view (the previous fetch is dropped). */
class CameraIdleListener(private val owner: MapController) : MapLibreMap.OnCameraIdleListener {
    private var job: Job? = null

    override fun onCameraIdle() {
        val map = owner.mapLibre ?: return
        job?.cancel()
        job = owner.activity.lifecycleScope.launch { loadVisibleItems(map) }
    }
}

/** Keeps the follow flag in step with the location component's camera mode. */
class CameraTrackingListener(private val controller: MapController) : OnCameraTrackingChangedListener {
    override fun onCameraTrackingDismissed() {
        controller.followState.value = false
    }

    override fun onCameraTrackingChanged(currentMode: Int) {
        controller.followState.value = currentMode != CameraMode.NONE
    }
}
