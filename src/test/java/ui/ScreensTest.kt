/*
 * Drives MainActivity's Compose screens through the compose test rule while a StubServer plays the
 * server and Driver objects play other drivers on their own WebSockets. launch resets the shared
 * client and help state, prepares preferences, permissions and a location, starts the activity,
 * then creates the services it requested, which Robolectric would not run, and waits to be online
 * unless told not to. waitFor moves the main looper 100 ms a step with real sleeps, so Compose
 * work and network replies both progress. Tests wait on visible text or shared state rather than
 * on fixed times.
 */
package ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import app.core.ConnectionState
import app.core.DownloadFileCoroutine
import app.core.HazardClient
import app.core.HelpNotifier
import app.core.Prefs
import app.core.PttRecorder
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.prinobex.supermap.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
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
import stub.server.StubConfig
import stub.server.StubServer
import testing.startRequestedServices
import testing.waitFor

/** The settings, login, chat, help and update screens through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty rule, because each test starts the activity itself in launch through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The text of every UiMsg the client emits, read by the chat test.
     */
    private val toasts = ArrayList<String>()
    private val jobs = ArrayList<Job>()
    /**
     * Other drivers' sockets, cancelled in tearDown.
     */
    private val sockets = ArrayList<WebSocket>()

    /**
     * Speed is left unset unless given; the chat test passes 20 to count as moving.
     */
    private fun fix(speed: Float? = null) = Location("gps").apply {
        latitude = 53.9; longitude = 27.56; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        speed?.let { this.speed = it }
    }

    /** Starts the stand-in and the activity with location granted and a fix at the stand-in's town. */
    private fun launch(online: Boolean = true, config: StubConfig.() -> Unit = {}): ActivityScenario<MainActivity> {
        // The test's config block runs after requireAccount is set to false, so it can turn it
        // back on.
        server = StubServer(StubConfig().apply { requireAccount = false; config() })
        server.log = {}
        server.start(0)
        // The app's objects outlive each test's activity and service.
        HazardClient.locked.value = false
        HazardClient.navServiceRunning.value = false
        HazardClient.tokenJob?.cancel()
        // FileProvider keeps each authority's roots for the process, and every test has new app dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Help requests, chat messages and unread count are shared too and start empty.
        HelpNotifier.helpRequests.value = emptyMap()
        HelpNotifier.chatMessages.value = emptyList()
        HelpNotifier.unreadCount.value = 0
        Prefs.sp.edit().clear().putString("server", server.url()).putBoolean("voice_on", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        HazardClient.gpsLocation.value = fix()
        // UNDISPATCHED subscribes before the activity starts, so no early toast is missed.
        jobs += HazardClient.scope.launch(start = CoroutineStart.UNDISPATCHED) { HazardClient.events.collect { toasts += it.text } }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The first frame settles before the requested services are created and given their start
        // command.
        compose.waitForIdle()
        startRequestedServices()
        if (online) waitFor { HazardClient.connectionStatus.value == ConnectionState.ONLINE }
        return scenario
    }

    @After fun tearDown() {
        jobs.forEach { it.cancel() }
        sockets.forEach { it.cancel() }
        HazardClient.stop()
        server.stop()
        // Cleared here because one test sets it.
        System.clearProperty("google.account")
    }

    /**
     * With substring true, any node whose text contains the string counts.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Another driver on its own socket at our position. */
    private inner class Driver(email: String) {
        val got = LinkedBlockingQueue<JSONObject>()
        /**
         * Each driver registers its own e-mail on the StubServer, so it is a separate user.
         */
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(server.url() + "/v1/ws").header("Authorization", "Bearer " + server.register(email)).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
            }).also { sockets += it }

        /**
         * Sends a JSON object with type t plus the given pairs.
         */
        fun send(t: String, vararg kv: Pair<String, Any>) = ws.send(JSONObject().put("t", t).apply { kv.forEach { put(it.first, it.second) } }.toString())
        /**
         * Skips other message types. Each poll waits up to 10 s, and a silent gap that long fails
         * the test.
         */
        fun await(t: String): JSONObject {
            while (true) {
                val m = got.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $t")
                if (m.optString("t") == t) return m
            }
        }
    }

    /**
     * Matches the text only inside a dialog, so a same-named control elsewhere is not picked.
     */
    private fun dialog(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun settingsControlsWriteTheirPrefsAndTheMapFollows() {
        launch()
        HazardClient.links.open("settings")
        waitForText("Туман")
        // Three buttons are chosen (ice, animals, roadworks): a fourth is refused, a removed one frees a place.
        compose.onNodeWithText("Туман").performScrollTo().performClick()
        // The refused fourth choice leaves the stored list unchanged.
        assertEquals(listOf("ice", "animals", "roadworks"), Prefs.buttons())
        // onLast picks the last ice node, as the name shows more than once.
        compose.onAllNodesWithText("Гололёд").onLast().performScrollTo().performClick()
        compose.onNodeWithText("Туман").performScrollTo().performClick()
        // The freed place is filled at the end, and the choice is stored comma-separated.
        assertEquals("animals,roadworks,fog", Prefs.sp.getString("overlay_types", null))
        // Switches write at once: the second one is the voice warnings (off at the start here).
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertTrue(Prefs.sp.getBoolean("voice_on", false))
        HazardClient.links.open("main")
        // Back on the map the ice button is gone, and fog shows once.
        waitFor { compose.onAllNodesWithText("Гололёд").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Туман").assertCountEquals(1)
    }

    @Test fun loginByEmailCodeShowsAWrongCodeThenSignsIn() {
        launch(online = false) { requireAccount = true }
        // The server requires an account, so the login screen opens by itself.
        waitForText("Электронная почта")
        compose.onNodeWithText("Электронная почта").performTextInput("me@test.by")
        compose.onNodeWithText("Получить код").performClick()
        waitFor { server.lastCode("me@test.by") != null }
        waitForText("Код из письма")
        val code = server.lastCode("me@test.by")!!
        // Each digit moves up one, with 9 wrapping to 0, so every position differs: 1290 becomes
        // 2301.
        val wrong = code.map { if (it == '9') '0' else it + 1 }.joinToString("")
        compose.onNodeWithText("Код из письма").performTextInput(wrong)
        compose.onNodeWithText("Войти").performClick()
        waitForText("Неверный код", substring = true)
        // The field is found by its current text; once cleared it is found again by its label.
        compose.onNode(hasSetTextAction() and hasText(wrong)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Код из письма")).performTextInput(code)
        compose.onNodeWithText("Войти").performClick()
        waitFor { Prefs.sp.getBoolean("account", false) }
        // The login screen closes once the account flag is stored.
        waitFor { compose.onAllNodesWithText("Код из письма").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun googleButtonSignsInThroughTheAccountStandIn() {
        // A Google client id on the StubServer is what makes the Google button appear.
        launch(online = false) { requireAccount = true; googleClientId = "supermap-test" }
        waitForText("Войти через Google", substring = true)
        compose.onNodeWithText("Войти через Google", substring = true).performClick()
        // The server's "near" may mark the account before the sign-in's answer saves the e-mail.
        waitFor { Prefs.sp.getString("account_email", null) != null }
        assertEquals("driver@example.com", Prefs.sp.getString("account_email", null))
        waitFor { compose.onAllNodesWithText("Войти через Google", substring = true).fetchSemanticsNodes().isEmpty() }
        // The settings' profile comes from the server stand-in, which names the sign-in method.
        HazardClient.links.open("settings")
        // The profile line reads the e-mail and the sign-in method from the StubServer.
        waitForText("driver@example.com (Google)", substring = true)
    }

    @Test fun withoutAGoogleAccountTheLoginScreenShowsTheErrorAndStaysUsable() {
        // An empty account property; tearDown clears it for later tests.
        System.setProperty("google.account", "")
        launch(online = false) { requireAccount = true; googleClientId = "supermap-test" }
        waitForText("Войти через Google", substring = true)
        compose.onNodeWithText("Войти через Google", substring = true).performClick()
        waitForText("Google:", substring = true)
        // After the error the button stays enabled and no account is stored.
        compose.onNodeWithText("Войти через Google", substring = true).assertIsEnabled()
        assertFalse(Prefs.sp.getBoolean("account", false))
    }

    @Test fun chatTunesAChannelSendsOnlyStandingAndCountsUnread() {
        launch()
        // The other driver joins channel 7 and waits for chat_hist, then chat_ok, so its message
        // is stored on the StubServer before our client tunes in.
        val other = Driver("other@test.by")
        other.send("pos", "lat" to 53.9, "lon" to 27.56)
        other.send("tune", "ch" to "7")
        other.await("chat_hist")
        other.send("chat", "ch" to "7", "text" to "привет с канала", "cid" to "c1")
        other.await("chat_ok")
        HazardClient.links.open("chat")
        waitForText("Канал")
        compose.onNodeWithText("Канал").performClick()
        // The channel number is typed into the dialog's text field.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("7")
        dialog("OK").performClick()
        waitForText("привет с канала")
        // Tuning stores the channel in preferences.
        assertEquals("7", Prefs.sp.getString("channel", null))
        // Standing: the message goes out and comes back from the server; the field is cleared.
        compose.onNode(hasSetTextAction()).performTextInput("я стою")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Exactly one node with the text means the field was cleared; the other driver must also
        // receive it as item text.
        waitFor { compose.onAllNodesWithText("я стою").fetchSemanticsNodes().size == 1 && other.got.any { it.optJSONObject("item")?.optString("text") == "я стою" } }
        // Moving: refused with a toast, the text stays in the field.
        HazardClient.gpsLocation.value = fix(speed = 20f)
        compose.onNode(hasSetTextAction()).performTextInput("на ходу")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor { toasts.any { it.startsWith("В движении") } }
        compose.onNode(hasSetTextAction() and hasText("на ходу")).assertExists()
        // With the chat closed a new message counts as unread and shows on the badge.
        HazardClient.links.open("main")
        // The send button's absence shows the chat has closed before the new message is posted.
        waitFor { compose.onAllNodesWithContentDescription("Отправить").fetchSemanticsNodes().isEmpty() }
        other.send("chat", "ch" to "7", "text" to "ещё", "cid" to "c2")
        waitFor { HazardClient.unread.value == 1 }
        // The badge shows the unread count.
        waitForText("1")
    }

    @Test fun helpIsAskedAnsweredThenClosed() {
        launch()
        val helper = Driver("helper@test.by")
        // The helper's position puts it near us, so our request reaches it.
        helper.send("pos", "lat" to 53.9, "lon" to 27.56)
        // The "more" button ends the bar; the help button ends the sheet.
        waitForText("Гололёд")
        compose.onNodeWithText("Гололёд").onSiblings().onLast().performClick()
        waitForText("Стоит машина")
        compose.onNodeWithText("Стоит машина").onSiblings().onLast().performClick()
        // The request is confirmed in a dialog.
        dialog("Попросить").performClick()
        waitForText("Ваша просьба", substring = true)
        // The request's id comes from the help message the helper receives, and the reply goes
        // back with it.
        val id = helper.await("help").getJSONObject("item").getLong("id")
        helper.send("help_reply", "id" to id)
        // The helper's reply shows on our screen.
        waitForText("🚗", substring = true)
        compose.onNodeWithText("Мне помогли").performClick()
        // Thanking reaches the helper as help_thanks and the request leaves the screen.
        helper.await("help_thanks")
        waitFor { compose.onAllNodesWithText("Мне помогли").fetchSemanticsNodes().isEmpty() }
        // A second request is cancelled through its confirm dialog.
        compose.onNodeWithText("Гололёд").onSiblings().onLast().performClick()
        waitForText("Стоит машина")
        compose.onNodeWithText("Стоит машина").onSiblings().onLast().performClick()
        dialog("Попросить").performClick()
        waitForText("Ваша просьба", substring = true)
        compose.onNodeWithText("Отменить").performClick()
        // The cancel is confirmed in the dialog, and the helper learns the outcome cancel.
        dialog("Отменить").performClick()
        assertEquals("cancel", helper.await("help_del").getString("outcome"))
        waitFor { compose.onAllNodesWithText("Ваша просьба", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun anotherDriversRequestCanBeTakenAndDropped() {
        launch()
        val asker = Driver("asker@test.by")
        asker.send("pos", "lat" to 53.9, "lon" to 27.56)
        // The asker's request is at our position, so it shows on our map.
        asker.send("help", "kind" to "jump", "lat" to 53.9, "lon" to 27.56)
        waitForText("просит прикурить", substring = true)
        // Taking the request tells the asker through help_resp; dropping it sends help_unresp and
        // brings the take button back.
        compose.onNodeWithText("Ехать").performClick()
        asker.await("help_resp")
        waitForText("Вы едете к", substring = true)
        compose.onNodeWithText("Не смогу").performClick()
        asker.await("help_unresp")
        waitForText("Ехать")
    }

    @Test fun talkButtonAsksForTheMicThenRecordsWhileHeld() {
        val scenario = launch()
        // A tap without the mic permission only asks for it; onLast picks the last mic node.
        compose.onAllNodesWithText("🎙").onLast().performTouchInput { down(center); up() }
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked)
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted, pressing starts recording and releasing stops it.
        compose.onAllNodesWithText("🎙").onLast().performTouchInput { down(center) }
        waitFor { PttRecorder.recordingState.value }
        compose.onAllNodesWithText("🎙").onLast().performTouchInput { up() }
        waitFor { !PttRecorder.recordingState.value }
    }

    private fun StubConfig.offerUpdate() {
        updateVersionCode = 3; updateVersionName = "0.3.0"; updateNotes = "Исправления"
        // The APK's size is what assertInstallStarted checks later.
        updateApk = ByteArray(100_000) { it.toByte() }
    }

    /** The installer was handed the downloaded APK through the FileProvider. */
    private fun assertInstallStarted() {
        // peek waits without consuming; nextStartedActivity then takes the intent for the checks.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("net.prinobex.supermap.fileprovider", intent.data!!.authority)
        assertEquals(100_000L, File(app.cacheDir, "update.apk").length())
    }

    @Test fun updateDialogOffersANewerVersionAndDownloadsIt() {
        launch { offerUpdate() }
        // Installs are allowed for the app before the dialog is used.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForText("0.3.0")
        // The last clickable node inside the dialog is pressed.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()
        // The download runs to 100% before the installer is asked.
        waitForText("100%")
        assertInstallStarted()
        // The downloader keeps the fetched APK for the UI that tracks it.
        val apk = mutableStateOf<File?>(null)
        // The downloader is run again directly to check that it hands the cached file to the state
        // it is given.
        runBlocking { DownloadFileCoroutine(app, mutableStateOf(null), apk, mutableStateOf(null)).invoke(this) }
        assertEquals(File(app.cacheDir, "update.apk"), apk.value)
    }

    @Test fun lockedScreenAfterA426InstallsTheUpdate() {
        // The update is offered, and a minimum version of 3 locks the app at connect.
        launch(online = false) { offerUpdate(); minVersion = 3 }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Нужно обновить приложение")
        waitForText("0.3.0")
        compose.onNodeWithText("Скачать и установить").performClick()
        assertInstallStarted()
        waitForText("Установить")
        // Starting the install does not lift the lock.
        assertTrue(HazardClient.locked.value)
    }
}
