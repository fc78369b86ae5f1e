package app.core

/** Состояние связи с сервером — для значка статуса: выключено, подключаюсь, онлайн. */
enum class ConnectionState { OFF, CONNECTING, ONLINE }
