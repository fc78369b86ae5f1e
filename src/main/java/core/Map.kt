package core

/** MainActivity's name for the map controller. */
typealias MapController = app.core.MapController
