package socket

/** The server events' connection is the OkHttp WebSocket. */
typealias ConnectionKind = okhttp3.WebSocket
