/*
 * Loads the hazards inside a bounding box from the server and parses each item of the JSON reply
 * into a Hazard. HazardFetchCoroutine only passes the map loader's west, south, east and north
 * bounds on to the same fetch.
 */
package app.core

import parsing.HazardParser

suspend fun fetchHazards(left: Double, bottom: Double, right: Double, top: Double): ArrayList<Hazard> {
    // execute() blocks the calling thread until the reply arrives. The query lists the bounds as
    // left,bottom,right,top, e.g. bbox=27.5,53.8,27.7,54.0.
    val response = SupermapApi.readResponse(
        SupermapApi.client.newCall(SupermapApi.buildRequest("/v1/hazards?bbox=$left,$bottom,$right,$top").build()).execute()
    )
    val arr = response.getJSONArray("items")
    // The list is sized to the item count, and an empty items array gives an empty list.
    val result = ArrayList<Hazard>(arr.length())
    for (i in 0 until arr.length()) result += HazardParser.parseHazard(arr.getJSONObject(i))
    return result
}

/** The same fetch under the names the map's loader gives the bounds. */
suspend fun HazardFetchCoroutine(vw: Double, vs: Double, ve: Double, vn: Double) = fetchHazards(vw, vs, ve, vn)
