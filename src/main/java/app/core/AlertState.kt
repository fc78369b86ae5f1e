package app.core

import android.location.Location

/** NavService's hazard-ahead state: the heading baseline, approaches, votes and the ask throttle. */
object AlertState {
    /** Previous fix for speed and heading; not HazardClient.lastLocation (the last one sent). */
    var lastLocation: Location? = null
    val approaches = HashMap<Long, ApproachState>()
    /** Hazards voted on from this phone; they are not asked about again. */
    val votedIds = HashSet<Long>()
    /** elapsedRealtime of the last ask; the start value lets the first ask through at once. */
    var lastAskAt = -90_000L
    /** Announced distance steps in metres, ascending; each has a d_<step> voice clip. */
    val alertSteps = listOf(100, 200, 300, 500, 1000, 1500)
    /** The nearest hazard ahead, shown as the banner and on the overlay. */
    val ahead get() = HazardClient.lastAhead
}

/** One hazard's approach: the step last announced, the closest distance, and whether it was passed and asked. */
data class ApproachState(var announced: Int, var minDistance: Float, var wasNear: Boolean, var asked: Boolean)

typealias VoteRegistry = AlertState
