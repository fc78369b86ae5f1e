package app.core

suspend fun fetchHazards(left: Double, bottom: Double, right: Double, top: Double): ArrayList<AheadHazard> {
    // The bbox order is left,bottom,right,top, e.g. 27.5,53.8,27.7,54.0; an empty items array
    // gives an empty list.
    val response = SupermapApi.readResponse(
        SupermapApi.buildRequest("/v1/hazards?bbox=$left,$bottom,$right,$top").execute()
    )
    val arr = response.getJSONArray("items")
    val result = ArrayList<AheadHazard>(arr.length())
    for (i in 0 until arr.length()) result += a3.d_2.G(arr.getJSONObject(i))
    return result
}
