package run

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.core.ConnectionState
import app.core.HazardClient
import java.io.File
import net.prinobex.supermap.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.StubConfig
import stub.server.StubServer
import testing.startRequestedServices
import testing.waitFor

/**
 * The README's run command: starts the app as the host would (Robolectric creates App and launches
 * MainActivity from the manifest) with location granted and the `server` pref pointed at the server
 * stand-in (-Dserver=URL, or one started here on 127.0.0.1), lets it connect, then prints the
 * screen's texts and writes a screenshot to run-output/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        // Its own stand-in asks for no account, so the map screen shows rather than the login.
        val local = if (System.getProperty("server").isNullOrEmpty()) StubServer(StubConfig().apply { requireAccount = false }).also { it.start(0) } else null
        val url = local?.url() ?: System.getProperty("server")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("supermap", 0).edit().putString("server", url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        startRequestedServices()
        // The GPS (Robolectric's location shadow) reports one fix in the stand-in's town.
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.9023; longitude = 27.5619; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(gps)
        runCatching { waitFor(what = "online") { HazardClient.connectionStatus.value == ConnectionState.ONLINE && HazardClient.onlineCount.value > 0 } }
        compose.waitForIdle()
        println("== server: $url, connection: ${HazardClient.connectionStatus.value}")
        println("== texts on screen:")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        }
        val out = File("run-output").apply { mkdirs() }.resolve("screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== screenshot: ${out.absolutePath}")
        HazardClient.stop()
        local?.stop()
    }
}
