/*
 * Sets up a newly loaded map style by adding hazard and social icons, sources and layers, then
 * turns on the location puck and fills in stored data. Each hazard type gets a bitmap named
 * "hz-<id>", which the hz-icon layer picks by each feature's type property. Social icons are
 * picked the same way through "soc-<kind>". The style is handed to the controller before anything
 * else. Cached areas and points are pushed at the end, because the sources created here start
 * empty.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal class MapStyleLoader(
    private val controller: MapController,
    private val map: MapLibreMap,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(s: Style) {
        controller.style = s
        for (t in HazardTypes.hazardTypes) {
            val k = "hz-${t.id}"
            // Each icon is a square bitmap, 34 dp on a side after dpToPx converts it.
            val size = controller.dpToPx(17f * 2)
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = Color.WHITE
            val r = size / 2f
            // A full white disc, with a colored disc 2.5 dp smaller painted over it, leaves a
            // white ring as the border.
            c.drawCircle(r, r, r, p)
            // Colors are stored as Long ARGB values. toInt keeps the low 32 bits, so 0xFF29B6F6
            // stays an opaque color.
            p.color = t.color.toInt()
            c.drawCircle(r, r, r - controller.dpToPx(2.5f), p)
            p.textSize = size * 0.5f
            p.textAlign = Paint.Align.CENTER
            val fm = p.fontMetrics
            // Ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down. This centers the glyph vertically on the disc.
            val y = r - (fm.ascent + fm.descent) / 2
            c.drawText(t.emoji, r, y, p)
            s.addImage(k, out)
        }
        s.addSource(GeoJsonSource("hz-area"))
        s.addSource(GeoJsonSource("hz-pt"))
        // In all three hazard layers, features whose ok property is true are drawn more opaque
        // than the others.
        val confirmed = Expression.get("ok")
        // The fill and outline layers both read hz-area and take their color from each feature's
        // color property.
        s.addLayer(
            FillLayer("hz-fill", "hz-area").withProperties(
                PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
                PropertyFactory.fillOpacity(
                    Expression.switchCase(
                        confirmed,
                        Expression.literal(0.38f),
                        Expression.literal(0.18f),
                    )
                )
            )
        )
        s.addLayer(
            LineLayer("hz-line", "hz-area").withProperties(
                PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
                PropertyFactory.lineWidth(2f),
                PropertyFactory.lineOpacity(
                    Expression.switchCase(
                        confirmed,
                        Expression.literal(0.95f),
                        Expression.literal(0.5f),
                    )
                )
            )
        )
        // Icon scale grows linearly with zoom. At zoom 11.5 it is 0.7, halfway between 0.55 and
        // 0.85. Below zoom 9 and above zoom 17 it holds the end values.
        s.addLayer(
            SymbolLayer("hz-icon", "hz-pt").withProperties(
                PropertyFactory.iconImage(
                    Expression.concat(Expression.literal("hz-"), Expression.get("type"))
                ),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconOpacity(
                    Expression.switchCase(
                        confirmed,
                        Expression.literal(1.0f),
                        Expression.literal(0.6f),
                    )
                ),
                PropertyFactory.iconSize(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.stop(9, 0.55f),
                        Expression.stop(14, 0.85f),
                        Expression.stop(17, 1.1f),
                    )
                )
            )
        )
        // These names must match "soc-" plus a feature's kind, so kinds help, helper and fast get
        // these icons.
        s.addImage(
            "soc-help",
            controller.createMarkerIcon("\uD83D\uDD0B", 0xFFFF8F00.toInt(), 42f),
        )
        s.addImage(
            "soc-helper",
            controller.createMarkerIcon("\uD83D\uDE97", 0xFF2E7D32.toInt(), 36f),
        )
        s.addImage(
            "soc-fast",
            controller.createMarkerIcon("\uD83C\uDFCE", 0xFFD50000.toInt(), 38f),
        )
        s.addSource(GeoJsonSource("soc-pt"))
        // The label sits 2.1 ems below the icon, and both may overlap other symbols.
        s.addLayer(
            SymbolLayer("soc-icon", "soc-pt").withProperties(
                PropertyFactory.iconImage(
                    Expression.concat(Expression.literal("soc-"), Expression.get("kind"))
                ),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textFont(arrayOf("Noto Sans Medium")),
                PropertyFactory.textSize(12f),
                PropertyFactory.textOffset(arrayOf(0f, 2.1f)),
                PropertyFactory.textColor(0xFFFFFFFF.toInt()),
                PropertyFactory.textHaloColor(0xFF000000.toInt()),
                PropertyFactory.textHaloWidth(1.5f),
                PropertyFactory.textAllowOverlap(true)
            )
        )
        val lc = map.locationComponent
        val lcCtx = controller.context
        val locOpts = LocationComponentOptions.builder(lcCtx)
            .trackingGesturesManagement(true)
            .accuracyAlpha(0.12f)
            .build()
        // With the default location engine off, positions reach the puck only through
        // forceLocationUpdate calls, such as the one below.
        lc.activateLocationComponent(
            LocationComponentActivationOptions.builder(lcCtx, s)
                .locationComponentOptions(locOpts)
                .useDefaultLocationEngine(false)
                .build()
        )
        lc.isLocationComponentEnabled = true
        lc.renderMode = RenderMode.GPS
        lc.addOnCameraTrackingChangedListener(CameraTrackingListener(controller))
        // Seeds the puck with the last known GPS fix, if there is one, so it shows before the next
        // update.
        HazardClient.gpsLocation.value?.let { lc.forceLocationUpdate(it) }
        // Turns tracking back on if follow mode was on before the style loaded.
        if (controller.followState.value) controller.setLocationTracking(true)
        controller.showHazards(controller.areas)
        s.getSourceAs<GeoJsonSource>("soc-pt")
            ?.setGeoJson(FeatureCollection.fromFeatures(controller.points))
    }
}
