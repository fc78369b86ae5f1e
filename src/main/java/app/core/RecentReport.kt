package app.core

/**
 * hazardId starts at 0 and undone at false; both stay mutable after construction.
 */
data class RecentReport(
    @JvmField
    val cid: String,
    val type: String,
    val at: Long,
    var hazardId: Long = 0L,
    var undone: Boolean = false,
) {
    /** Момент отметки (elapsedRealtime) — то же, что at. */
    val time: Long get() = at
}
