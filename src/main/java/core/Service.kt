package core

import app.core.ContactsHolder
import app.core.HazardType
import app.core.HazardTypes
import app.core.VoiceAnnouncementAction

// The service area's names as MainActivity and NavService import them.
typealias AlertState = app.core.AlertState
typealias Alerts = app.core.AlertState
typealias ApproachState = app.core.ApproachState
typealias SpeechHandler = app.core.VoicePlayer

fun hazardType(id: String): HazardType = HazardTypes.getHazardType(id)

/** The voices to choose from (id to name) and their preview. */
object Voices {
    @Suppress("UNCHECKED_CAST")
    fun all(): List<Pair<String, String>> = ContactsHolder.getVoices() as List<Pair<String, String>>

    fun preview(id: String) = VoiceAnnouncementAction(id, 0).invoke()
}
