package core

// The state names the activity, the service and the app import from `core`.
typealias AppState = app.core.HazardClient
typealias Prefs = app.core.AppUpdater.Companion
typealias ConnectionState = app.core.ConnectionState
