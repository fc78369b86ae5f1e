package app.core

/*
 * The names the UI pieces use for things that exist under another name.
 */

/** A help request (own one in SosSheetContent). */
typealias HelpRequest = Help
/** A driver coming to help (help_pos): name and distance. */
typealias DriverResponse = Helper
/** HelpActionCallback kind 0 (helped), 2 (dismiss), 3 (reply). */
typealias HelpRequestAction = HelpActionCallback
typealias GeoPointAction = HelpActionCallback
/** ActionRunner kind 2 (report a hazard type and close), 6 (open the navigator). */
typealias HazardClickAction = ActionRunner
typealias HelpContextAction = ActionRunner
typealias ChoiceItem = HazardType
/** MainActivityAction kind 5: the overlay permission page. */
typealias Callback0 = MainActivityAction
/** The update offered by the server (R11). */
typealias InfoRecord = Info
/** The ahead banner: hazard type and distance. */
typealias BannerInfo = HazardType
typealias ReadingProgress = AheadHazard
/** One chat message. */
typealias DropCard = ChatItem
typealias BatteryRequest = Help
