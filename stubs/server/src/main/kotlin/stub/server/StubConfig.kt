// Stand-in for the app's server (the real one cannot be had): settings of the in-memory stub.
package stub.server

import java.io.File
import java.util.Properties

/** A town: positions within [radius] metres of the centre count as "in town" (`near.city`). */
class Town(val lat: Double, val lon: Double, val radius: Double)

/**
 * Settings of the stub server. Every field may be set from code (tests) or by name from the command
 * line (`--name value`) or a properties file (`--config file`, same names).
 */
class StubConfig {
    var port = 8080
    /** Town areas; outside every one the out-of-town radius applies. */
    val towns = mutableListOf(Town(53.9023, 27.5619, 15_000.0))
    /** Near radius (m) for hazards, helps and the `near` chat: in town and out of town. */
    var cityRadius = 3_000
    var roadRadius = 15_000
    /** Same-type hazards closer than this (m) are one hazard (dup / merge). */
    var dupRadius = 150.0
    /** A voter must have been this close (m) to the hazard in the last 10 minutes. */
    var voteRadius = 400.0
    var reportGapSec = 3
    var reportsPerHour = 20
    var reportMaxAgoSec = 120
    /** `trust` (own hazards confirmed by others less removed ones) from which an account is trusted. */
    var trustedAt = 3
    var fastKmh = 140
    var fastDist = 500
    var helpLifetimeSec = 3_600
    var registerPerMinute = 60
    /** WebSocket upgrades with a lower `X-App-Version` (missing = 0) get 426. */
    var minVersion = 0
    var requireAccount = true
    var email = true
    var googleClientId = ""
    /** `server` of /v1/config: a public https base the client may switch to; empty = none. */
    var publicServer = ""
    /** The update offered by /v1/version and /v1/apk (versionCode 0 = none). */
    var updateVersionCode = 0
    var updateVersionName = ""
    var updateNotes = ""
    var updateApk: ByteArray? = null
    /** Hazard lifetimes in seconds by type; other types are refused. */
    val lifetimes = mutableMapOf(
        "ice" to 3 * 3600, "animals" to 3600, "roadworks" to 7 * 86400, "accident" to 2 * 3600,
        "pothole" to 7 * 86400, "obstacle" to 2 * 3600, "fog" to 3 * 3600, "stalled" to 3600
    )

    /** Sets one setting by its command-line name (without the leading `--`). */
    fun set(key: String, value: String) {
        when (key) {
            "port" -> port = value.toInt()
            "config" -> load(File(value))
            "towns" -> { // "lat,lon,radius;lat,lon,radius"
                towns.clear()
                value.split(';').filter { it.isNotBlank() }.forEach {
                    val p = it.split(',').map { n -> n.trim().toDouble() }
                    towns.add(Town(p[0], p[1], p[2]))
                }
            }
            "city-radius" -> cityRadius = value.toInt()
            "road-radius" -> roadRadius = value.toInt()
            "dup-radius" -> dupRadius = value.toDouble()
            "vote-radius" -> voteRadius = value.toDouble()
            "report-gap" -> reportGapSec = value.toInt()
            "reports-per-hour" -> reportsPerHour = value.toInt()
            "report-max-ago" -> reportMaxAgoSec = value.toInt()
            "trusted-at" -> trustedAt = value.toInt()
            "fast-kmh" -> fastKmh = value.toInt()
            "fast-dist" -> fastDist = value.toInt()
            "help-lifetime" -> helpLifetimeSec = value.toInt()
            "register-per-minute" -> registerPerMinute = value.toInt()
            "min-version" -> minVersion = value.toInt()
            "require-account" -> requireAccount = value.toBoolean()
            "email" -> email = value.toBoolean()
            "google-client-id" -> googleClientId = value
            "public-server" -> publicServer = value
            "update-version" -> updateVersionCode = value.toInt()
            "update-name" -> updateVersionName = value
            "update-notes" -> updateNotes = value
            "update-apk" -> updateApk = File(value).readBytes()
            else -> throw IllegalArgumentException("unknown setting: $key")
        }
    }

    /** Reads settings from a properties file (keys as on the command line). */
    fun load(file: File) {
        val p = Properties()
        file.reader().use { p.load(it) }
        p.stringPropertyNames().sorted().forEach { set(it, p.getProperty(it)) }
    }

    companion object {
        /** `--name value` or `--name=value` pairs. */
        fun fromArgs(args: Array<String>): StubConfig {
            val c = StubConfig()
            var i = 0
            while (i < args.size) {
                val a = args[i++]
                require(a.startsWith("--")) { "expected --name value, got $a" }
                if ('=' in a) c.set(a.substring(2).substringBefore('='), a.substringAfter('='))
                else c.set(a.substring(2), args.getOrNull(i++) ?: throw IllegalArgumentException("no value for $a"))
            }
            return c
        }
    }
}
