package testing

import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host's part for services: Robolectric only records startService/startForegroundService,
 * so each service the app asked for is created and given its start command here, as Android would.
 * Returns the services started.
 */
fun startRequestedServices(): List<Service> {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val started = mutableListOf<Service>()
    while (true) {
        val intent = app.nextStartedService ?: return started
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        started += Robolectric.buildService(type, intent).create().startCommand(0, started.size + 1).get()
    }
}

/**
 * Waits for [condition] while letting time pass: the main looper's clock (which Robolectric holds still,
 * and which `delay` on Dispatchers.Main and Handler.postDelayed follow) moves 100 ms per step, and real
 * threads (OkHttp, the server stand-in) get real time between steps.
 */
fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "$what not reached in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
