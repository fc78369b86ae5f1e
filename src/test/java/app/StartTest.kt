/*
 * Robolectric tests of what MainActivity shows at launch, depending on the location permission.
 * Without the permission, the test expects exactly one clickable node, and clicking it requests
 * fine location while the map view stays detached. With both location permissions granted and the
 * server pref pointed at a local StubServer, it expects the map view attached, the client ONLINE
 * and a token saved in prefs. tearDown stops HazardClient and then the server after each test.
 */
package app

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.core.ConnectionState
import app.core.HazardClient
import net.prinobex.supermap.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import testing.startRequestedServices
import testing.waitFor

/** Start: the location gate in front of the map screen, and the start behind it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server; start(0) takes
     * a free port, which url() reports.
     */
    private val server = StubServer().also { it.start(0) }

    @After fun tearDown() {
        HazardClient.stop()
        server.stop()
    }

    @Test fun withoutLocationOnlyTheWelcomeScreenAsksForIt() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // One clickable node means the welcome button is the only thing that can be pressed before
        // permission is given.
        compose.onAllNodes(hasClickAction()).assertCountEquals(1)
        compose.onAllNodes(hasClickAction())[0].performClick()
        scenario.onActivity { activity ->
            assertFalse("the map is composed before permission", activity.mapView.isAttachedToWindow)
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(asked.toString(), Manifest.permission.ACCESS_FINE_LOCATION in asked)
        }
    }

    @Test fun withLocationTheMapScreenComposesAndTheAppConnects() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the server URL is stored before the activity launches
        // and reads it.
        app.getSharedPreferences("supermap", 0).edit().putString("server", server.url()).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // Called after launch and the first composition, so it sees the service starts the
        // activity has requested by then.
        startRequestedServices()
        scenario.onActivity { assertTrue("the map is not on screen", it.mapView.isAttachedToWindow) }
        // AppState.start registers the device, then opens the socket.
        waitFor(what = "online") { HazardClient.connectionStatus.value == ConnectionState.ONLINE }
        // A non-empty token shows the registration finished and stored its result before the
        // socket came online.
        assertEquals(true, app.getSharedPreferences("supermap", 0).getString("token", "")!!.isNotEmpty())
    }
}
