/*
 * Takes one snapshot of each of the three state flows, turns every help, helper and fast alert
 * into a GeoJSON point tagged with "kind" and "label", then stores the list on the map controller
 * and loads it into the "soc-pt" source. Later flow changes need another call.
 */
package app.core

import kotlinx.coroutines.flow.StateFlow
import net.prinobex.supermap.MainActivity
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Rebuilds the map's point features from the current help, helper and fast-alert snapshots
 * and pushes them into the "soc-pt" source when a style is loaded.
 */
fun syncMapFeatures(
    activity: MainActivity,
    helpFlow: StateFlow<Map<Long, Help>>,
    helperFlow: StateFlow<Map<Long, Helper>>,
    fastAlertFlow: StateFlow<Map<Long, FastAlert>>
) {
    val mapCtl = activity.mapCtl
    val helps = helpFlow.value.values
    val helpers = helperFlow.value.values
    val alerts = fastAlertFlow.value.values
    val features = mutableListOf<Feature>()
    helps.forEach {
        // Point.fromLngLat takes longitude first.
        val feature = Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat))
        feature.addStringProperty("kind", "help")
        // Only help features carry an "id"; helper and alert features have none.
        feature.addNumberProperty("id", it.id)

        val kindText = it.displayKind
        feature.addStringProperty(
            "label",
            if (it.mine) "Вы: " + kindText else "${it.name}: $kindText"
        )
        features.add(feature)
    }
    helpers.forEach {
        val feature = Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat))
        feature.addStringProperty("kind", "helper")
        feature.addStringProperty("label", it.name)
        features.add(feature)
    }

    alerts.forEach {
        val feature = Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat))
        feature.addStringProperty("kind", "fast")
        // For example, speed 60 gives the label "60 км/ч".
        feature.addStringProperty("label", "${it.speed} км/ч")
        features.add(feature)
    }
    // The list is stored before the style check, so it is kept even when no style is loaded.
    mapCtl.points = features

    // If there is no style or no source with this id, the source is not updated.
    val source = mapCtl.style?.getSourceAs<GeoJsonSource>("soc-pt")
    source?.setGeoJson(FeatureCollection.fromFeatures(features))
}
