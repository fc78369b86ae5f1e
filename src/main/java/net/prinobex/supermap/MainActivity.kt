/*
 * Hosts a MapLibre MapView inside a Compose UI and passes the activity's lifecycle callbacks on to
 * it, while MapController decides what the map draws. Root checks two gates in order. Without fine
 * location it shows the welcome page, and while AppState.locked is true it shows LockedScreen.
 * Past both gates it starts AppState and draws settings, chat or login over the map, chosen by a
 * saved screen key. MapScreen collects flows from AppState, Alerts and HazardClient, pushes them
 * into the controller through LaunchedEffects, and draws banners, buttons and report cards. The
 * shared refreshCounter is the key of many remember blocks, so bumping it makes them re-read
 * preferences and permission state.
 */
package net.prinobex.supermap

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import core.Alerts
import core.AppState
import app.core.AppUpdater
import core.ChatScreen
import core.ConnectionState
import app.core.Hazard
import app.core.HazardClient
import app.core.HazardTypes
import app.core.PermissionAction
import app.core.StatusBannerContent
import app.core.showUndoSnackbar
import core.HelpRequestDialog
import core.HelpRequests
import core.LockedScreen
import core.LoginScreen
import core.MapController
import core.Palette
import core.Prefs
import core.StatusExtras
import core.TalkButton
import core.UpdateInfo
import core.version
import core.Voices
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import org.json.JSONObject
import org.maplibre.android.maps.MapView

/**
 * One activity instance owns one MapView and one MapController. Every composable here is a member,
 * so each can read mapView, mapCtl and refreshCounter directly without passing them down.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before anything else touches it. AndroidView in MapScreen returns this
     * same instance from its factory, so the view outlives recomposition and only the lifecycle
     * forwarding below drives it.
     */
    lateinit var mapView: MapView
    /**
     * Built in onCreate after mapView exists and before setContent, so MapScreen's effects can
     * call it from the first composition onward.
     */
    lateinit var mapCtl: MapController
    /**
     * Compose state used as a cache key. Each remember(refreshCounter.intValue) recomputes when it
     * changes. For example, after the user returns from the overlay permission screen, onResume
     * moves it from 3 to 4, and needOverlay and canOverlay read Settings.canDrawOverlays again.
     */
    val refreshCounter = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the system bars, which is why the screens add statusBarsPadding,
        // navigationBarsPadding or systemBarsPadding themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the display awake while this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The view is created here, outside composition, so that it can receive onCreate with the
        // saved state before it is handed to the controller.
        val mv = MapView(this).also { mapView = it }
        mv.onCreate(savedInstanceState)
        // Needs both the activity and the already-created view, so it must come after the two
        // lines above.
        mapCtl = MapController(this, mapView)
        // A launch intent may carry a link. It is handled before the UI exists, and
        // HazardClient.links then routes it to the screen through Root's collector.
        handleExternalLink(intent)
        setContent { MaterialTheme { Root() } }
    }

    /**
     * inForeground is set here and cleared in onStop, so AppState can tell whether the activity is
     * visible. The map view gets its callback after super, matching onResume.
     */
    override fun onStart() { super.onStart(); mapView.onStart(); AppState.inForeground.value = true }
    /**
     * Each resume bumps the counter, so permission, overlay and battery checks are re-run after
     * the user comes back from a system settings page.
     */
    override fun onResume() { super.onResume(); mapView.onResume(); refreshCounter.intValue++ }
    /**
     * When the activity is already running, new link intents arrive here instead of through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleExternalLink(intent) }

    private fun handleExternalLink(intent: Intent?) {
        // Only the string extra named open is used. An intent without it ends the method with no
        // effect.
        val link = intent?.getStringExtra("open") ?: return
        // Removing the extra means a later call with the same Intent object does not open the link
        // a second time.
        intent.removeExtra("open")
        HazardClient.links.open(link)
    }
    /**
     * Pause, stop and destroy reach the map view before super, while start and resume reach it
     * after super, so the view is wound down before the activity and brought up after it.
     */
    override fun onPause() { mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); AppState.inForeground.value = false; super.onStop() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mapView.onSaveInstanceState(outState) }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    override fun onDestroy() { mapView.onDestroy(); super.onDestroy() }

    /**
     * Bumps AppState.reloadCounter for whatever observes it, and bumps the local counter for the
     * remember blocks in this class. Login completion calls it.
     */
    fun refreshAll() {
        // Written as read-plus-one on the value property, not as an atomic increment.
        AppState.reloadCounter.value = AppState.reloadCounter.value + 1
        refreshCounter.intValue++
    }

    fun openOverlaySettings() {
        // The package: URI opens the overlay permission page for this app's own package rather
        // than the general list.
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)))
    }

    @Composable
    fun Root() {
        // Incremented on every permission result, granted or not. It exists only as a key, so
        // hasLocation is checked again after the dialog closes.
        val permissionAnswers = remember { mutableIntStateOf(0) }
        // Only fine location counts. If the user grants coarse location alone, this stays false
        // and the welcome screen stays up.
        val hasLocation = remember(refreshCounter.intValue, permissionAnswers.intValue) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        // rememberSaveable keeps the current screen across rotation and activity recreation. The
        // key is main, settings, chat, login, or whatever string the link flow emits.
        val screen = rememberSaveable { mutableStateOf("main") }
        // Registered before either early return, so the launcher exists when the welcome button
        // needs it.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionAnswers.intValue++
        }
        // Nothing below, including AppState.start and the map, is composed until location is
        // granted.
        if (!hasLocation) {
            WelcomeScreen {
                // The permission request itself is built by PermissionAction from the index 0 and
                // this launcher.
                PermissionAction(0, launcher).invoke()
            }
            return
        }
        val locked by AppState.locked.collectAsState()
        // A locked state replaces the whole UI. The effects below leave composition and run again
        // when it unlocks.
        if (locked) {
            LockedScreen()
            return
        }
        // Keyed on Unit, so it runs once each time Root gets past both gates. Passing the activity
        // gives AppState a context for its work.
        LaunchedEffect(Unit) { AppState.start(this@MainActivity) }
        // A link request sets the screen key directly. A string that matches none of the cases
        // below leaves only the map visible.
        LaunchedEffect(Unit) { HazardClient.links.requests.collect { screen.value = it } }
        // Any login request from AppState switches to the login screen, whatever is open at the
        // time.
        LaunchedEffect(Unit) { AppState.loginRequests.collect { screen.value = "login" } }
        // Enabled only away from the main screen. There, back returns to the map instead of
        // finishing the activity.
        BackHandler(screen.value != "main") { screen.value = "main" }
        // The map stays composed underneath every other screen, so its effects and connections
        // keep running while settings or chat cover it.
        Box(Modifier.fillMaxSize().background(Palette.background)) {
            MapScreen(onOpenSettings = { screen.value = "settings" }, onOpenChat = { screen.value = "chat" })
            when (screen.value) {
                "settings" -> SettingsScreen(onBack = { screen.value = "main" }, onLogin = { screen.value = "login" })
                "chat" -> ChatScreen(onBack = { screen.value = "main" })
                "login" -> LoginScreen(onDone = { refreshAll(); screen.value = "main" }, onBack = { screen.value = "main" })
            }
        }
        // Sits outside the Box, so an update prompt can appear over any screen once the gates are
        // passed.
        UpdateDialog()
    }

    /**
     * Shown only until fine location is granted. The button asks for fine and coarse location, and notifications on API 33+.
     */
    @Composable
    fun WelcomeScreen(onGrant: () -> Unit) {
        // Centered column with padding for the system bars. The texts above the button are fixed
        // strings.
        Column(
            Modifier.fillMaxSize().background(Palette.background).systemBarsPadding().padding(28.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text("SuperMap", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "\u041e\u0442\u043c\u0435\u0447\u0430\u0439\u0442\u0435 \u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438 \u043d\u0430 \u0434\u043e\u0440\u043e\u0433\u0435 \u043e\u0434\u043d\u0438\u043c \u043d\u0430\u0436\u0430\u0442\u0438\u0435\u043c, \u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0433\u043e\u043b\u043e\u0441\u043e\u043c \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0434\u0438\u0442, \u0435\u0441\u043b\u0438 \u0432\u044b \u0435\u0434\u0435\u0442\u0435 \u043f\u0440\u044f\u043c\u043e \u043d\u0430 \u0433\u043e\u043b\u043e\u043b\u0451\u0434, \u0437\u0432\u0435\u0440\u0435\u0439 \u0438\u043b\u0438 \u0440\u0435\u043c\u043e\u043d\u0442.",
                color = Palette.muted, fontSize = 17.sp
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "\u041d\u0443\u0436\u0435\u043d \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0433\u0435\u043e\u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u2014 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u043e\u043a\u0430 SuperMap \u0432\u043a\u043b\u044e\u0447\u0451\u043d. \u041e\u0442\u043c\u0435\u0442\u043a\u0430 \u0441\u0442\u0430\u0432\u0438\u0442\u0441\u044f \u0442\u0430\u043c, \u0433\u0434\u0435 \u0432\u044b \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0435\u0441\u044c, \u043f\u043e\u044d\u0442\u043e\u043c\u0443 \u043e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043c\u0435\u0441\u0442\u043e \u00ab\u0441 \u0434\u0438\u0432\u0430\u043d\u0430\u00bb \u043d\u0435\u043b\u044c\u0437\u044f: \u0442\u0430\u043a \u043c\u044b \u0437\u0430\u0449\u0438\u0449\u0430\u0435\u043c\u0441\u044f \u043e\u0442 \u0441\u043f\u0430\u043c\u0430.",
                color = Palette.muted, fontSize = 15.sp
            )
            Spacer(Modifier.height(28.dp))
            // The button passes clicks to onGrant. In Root that starts the permission request, and
            // its result bumps permissionAnswers.
            Button(onClick = onGrant, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c")
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun MapScreen(onOpenSettings: () -> Unit, onOpenChat: () -> Unit) {
        // Context for the overlay permission check.
        val context = LocalContext.current
        // reports, localReports and location are kept as State objects, not delegated, because
        // their values are used as LaunchedEffect keys and read inside lambdas.
        val reports = AppState.reports.collectAsState()
        val localReports = AppState.localReports.collectAsState()
        val location = AppState.location.collectAsState()
        val connection by AppState.connection.collectAsState()
        val onlineCount by AppState.onlineCount.collectAsState()
        val noticeVisible by AppState.noticeVisible.collectAsState()
        val noticeText = AppState.noticeText.collectAsState()
        // When true, a red banner is shown in the top column.
        val gpsLost by AppState.gpsLost.collectAsState()
        // The nearest alert ahead, or null. It drives the colored banner under the status chip.
        val ahead by Alerts.ahead.collectAsState()
        val passedReport by AppState.passedReport.collectAsState()
        // Whether the camera follows the user. It tints the follow button.
        val follow by mapCtl.follow.collectAsState()
        // Masks uiMode to read the system night setting. It is passed with the theme preference,
        // so choice 0 can follow the system.
        val darkSystem = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // The id of the report card the user tapped on the map, or null when no card is open.
        val selectedId = remember { mutableStateOf<Long?>(null) }
        val showMore = remember { mutableStateOf(false) }
        val showHelp = remember { mutableStateOf(false) }
        val snackbar = remember { SnackbarHostState() }
        val helpRequests = HazardClient.helpRequests.collectAsState()
        val drivers = HazardClient.drivers.collectAsState()
        val fastCars = HazardClient.fastCars.collectAsState()
        // Unread chat count for the badge on the chat button.
        val unread by HazardClient.unread.collectAsState()
        // Runs again whenever any of the three people lists changes, so the map's people layers
        // follow the latest server data.
        LaunchedEffect(helpRequests.value, drivers.value, fastCars.value) {
            mapCtl.showPeople(helpRequests.value, drivers.value, fastCars.value)
        }
        // mapCtl.start and HazardClient.connect each run once per entry of MapScreen into
        // composition.
        LaunchedEffect(Unit) { mapCtl.start() }
        LaunchedEffect(Unit) { HazardClient.connect() }
        // Reads map_theme from Prefs.sp again each time the counter changes. Settings writes the
        // preference and bumps the counter, so this value changes and the effect below re-themes
        // the map at once.
        val mapTheme = remember(refreshCounter.intValue) { Prefs.sp.getInt("map_theme", 0) }
        // Index 0, 1 or 2 in the same order as the settings picker. darkSystem is a key too, so a
        // system night-mode switch re-themes the map.
        LaunchedEffect(mapTheme, darkSystem) { mapCtl.setTheme(mapTheme, darkSystem) }
        // Local reports and server reports are combined with plus into one collection for the map,
        // and the effect runs again when either flow changes.
        LaunchedEffect(reports.value, localReports.value) { mapCtl.showReports(localReports.value + reports.value) }
        // A null location is skipped, so the map keeps its last position until a fix arrives.
        LaunchedEffect(location.value) { location.value?.let { mapCtl.updateLocation(it) } }
        // Report taps on the map emit an id, which opens the matching card at the bottom.
        LaunchedEffect(Unit) { mapCtl.reportClicks.collect { selectedId.value = it } }
        // Each AppState message is shown through showUndoSnackbar on this screen's snackbar host.
        LaunchedEffect(Unit) { AppState.messages.collect { showUndoSnackbar(it, snackbar) } }
        // True when the overlay preference is on, which is the default, and the system permission
        // is missing. It is keyed on the counter, so the banner disappears after the user grants
        // the permission and returns.
        val needOverlay = remember(refreshCounter.intValue) {
            Prefs.sp.getBoolean("overlay_on", true) && !Settings.canDrawOverlays(context)
        }

        Box(Modifier.fillMaxSize()) {
            // The factory returns the existing view instead of building one, so recomposition
            // never replaces the map.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

            // Top overlay column: the status chip and settings button, then optional banners
            // stacked with 8 dp gaps.
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(connection, onlineCount)
                    Spacer(Modifier.weight(1f))
                    RoundButton(onOpenSettings) { Icon(Icons.Filled.SettingsIcon, null, tint = Color.White) }
                }
                ahead?.let { alert ->
                    Spacer(Modifier.height(8.dp))
                    // The alert's report type picks the banner color, drawn at 95 percent opacity.
                    val type = HazardTypes.byId(alert.report.type)
                    Banner(Color(type.color).copy(alpha = 0.95f)) {
                        StatusBannerContent(type, alert)
                    }
                }
                // Extra status content is inserted between the alert banner and the notice banner.
                StatusExtras()
                if (noticeVisible) {
                    Spacer(Modifier.height(8.dp))
                    Banner(Palette.amber) {
                        // noticeText is read only when noticeVisible is true.
                        Text(noticeText.value, color = Color.Black, fontSize = 14.sp)
                    }
                }
                if (gpsLost) {
                    Spacer(Modifier.height(8.dp))
                    Banner(Palette.red) {
                        Text("\u041d\u0435\u0442 \u0441\u0438\u0433\u043d\u0430\u043b\u0430 GPS", color = Color.White, fontSize = 14.sp)
                    }
                }
                // Banner offering to open the overlay permission settings.
                if (needOverlay) {
                    Spacer(Modifier.height(8.dp))
                    Banner(Palette.amber) {
                        Text(
                            "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u043f\u043e\u043a\u0430\u0437 \u043f\u043e\u0432\u0435\u0440\u0445 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439",
                            Modifier.weight(1f), color = Color.Black, fontSize = 14.sp
                        )
                        TextButton(onClick = { openOverlaySettings() }) {
                            Text("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", color = Color.Black)
                        }
                    }
                }
            }

            // Right-edge controls: zoom in, zoom out and follow toggle.
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                RoundButton({ mapCtl.zoomIn() }) { Text("+", color = Color.White, fontSize = 22.sp) }
                RoundButton({ mapCtl.zoomOut() }) { Text("\u2212", color = Color.White, fontSize = 22.sp) }
                // Drawn in the accent color while following and in the card color otherwise.
                RoundButton({ mapCtl.toggleFollow() }, if (follow) Palette.accent else Palette.card) {
                    Icon(Icons.Filled.LocationOn, null, tint = Color.White)
                }
            }

            // Left-edge controls: the talk button and the chat button with its badge.
            Column(
                Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TalkButton()
                Box {
                    RoundButton(onOpenChat) { Text("\ud83d\udcac", fontSize = 20.sp) }
                    // The badge is hidden at zero. Counts above nine are capped, so 3 shows as 3
                    // and 12 shows as 9+.
                    if (unread > 0) {
                        Text(
                            if (unread > 9) "9+" else unread.toString(),
                            Modifier.align(Alignment.TopEnd).clip(CircleShape).background(Palette.red).padding(horizontal = 5.dp, vertical = 1.dp),
                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Bottom column, top to bottom: snackbar, help requests, at most one report card, and
            // the action bar.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(10.dp)) {
                SnackbarHost(snackbar)
                // Tapping a help request moves the camera to it.
                HelpRequests { mapCtl.flyTo(it) }
                val passed = passedReport
                // The selected id is resolved against the latest local and server reports. Reading
                // .value directly is enough because both flows are collected at the top of
                // MapScreen, so any change already recomposes this code.
                val selected = selectedId.value?.let { id -> (AppState.localReports.value + AppState.reports.value)[id] }
                // A passed report takes priority over a tapped one and adds the still-there
                // prompt. Closing it clears passedReport in AppState rather than local state.
                if (passed != null) {
                    ReportCard(
                        passed,
                        "\u0412\u044b \u043f\u0440\u043e\u0435\u0445\u0430\u043b\u0438 \u043e\u0442\u043c\u0435\u0442\u043a\u0443. \u0415\u0449\u0451 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435?",
                        onClose = { AppState.passedReport.value = null }
                    )
                    Spacer(Modifier.height(8.dp))
                } else if (selected != null) {
                    ReportCard(selected, null, onClose = { selectedId.value = null })
                    Spacer(Modifier.height(8.dp))
                } else if (selectedId.value != null) {
                    LaunchedEffect(selectedId.value) { selectedId.value = null }
                }
                ActionBar(onMore = { showMore.value = true })
            }
        }
        // The more sheet's help choice closes the sheet first, then opens the help dialog, so the
        // two never show together.
        if (showMore.value) {
            MoreSheet(onDismiss = { showMore.value = false }, onHelp = { showMore.value = false; showHelp.value = true })
        }
        if (showHelp.value) {
            HelpRequestDialog(onDismiss = { showHelp.value = false })
        }
    }

    @Composable
    fun StatusChip(state: ConnectionState, online: Int) {
        // ONLINE appends the online count to its label. CONNECTING and OFF show fixed labels with
        // amber and grey dots.
        val (color, label) = when (state) {
            ConnectionState.ONLINE -> Color(0xFF4CAF50) to "\u043e\u043d\u043b\u0430\u0439\u043d: " + online
            ConnectionState.CONNECTING -> Color(0xFFFFB300) to "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c\u2026"
            ConnectionState.OFF -> Color(0xFF9E9E9E) to "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e"
        }
        // Pill shape: the shadow is applied before the clip, so it falls outside the rounded edge.
        Row(
            Modifier.shadow(4.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp)).background(Palette.card)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(8.dp))
            // The colored dot and the label sit side by side.
            Text("SuperMap \u00b7 " + label, color = Color.White, fontSize = 14.sp)
        }
    }

    @Composable
    @JvmName("RoundButton")
    fun RoundButton(onClick: () -> Unit, color: Color = Palette.card, content: @Composable () -> Unit) {
        // A 48 dp circle. color defaults to the card color, and the follow button overrides it.
        Box(
            Modifier.size(48.dp).shadow(4.dp, CircleShape).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }

    @Composable
    @JvmName("Banner")
    fun Banner(color: Color, content: @Composable RowScope.() -> Unit) {
        // Full-width rounded strip. Its RowScope content lets callers use weight, as the overlay
        // banner does.
        Row(
            Modifier.fillMaxWidth().shadow(6.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)).background(color)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            content()
        }
    }

    @Composable
    fun ActionBar(onMore: () -> Unit) {
        // lastReport is the most recent report the user made. Its type, undone flag and time
        // decide whether a button turns into undo.
        val lastReport = AppState.lastReport.collectAsState()
        // A clock reading kept in state. Recomposition does not update it by itself, so the effect
        // below writes it.
        val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        // Runs again on each new lastReport. It records the time now, then again after six
        // seconds, and that second write recomposes the bar so the undo button turns back. For
        // example, if last.time is 10000 and now is read as 10200, the difference is 200, below
        // 6000, so undo shows. After the delay now becomes 16200, the difference is 6200, and the
        // normal button returns.
        LaunchedEffect(lastReport.value) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(6000L)
            now.longValue = SystemClock.elapsedRealtime()
        }
        // Re-read when the counter changes, so buttons chosen in settings appear here straight
        // away.
        val buttons = remember(refreshCounter.intValue) { Prefs.buttons() }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each configured id gets an equal-width button. The more button keeps a fixed 72 dp.
            for (id in buttons) {
                val type = HazardTypes.byId(id)
                val last = lastReport.value
                // A fresh report of this type can be undone for six seconds.
                val canUndo = last != null && last.type == id && !last.undone && now.longValue - last.time < 6000L
                ActionButton(
                    if (canUndo) "\u21b6" else type.emoji,
                    if (canUndo) "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c" else type.title,
                    if (canUndo) Color(0xFF546E7A) else Color(type.color),
                    Modifier.weight(1f)
                ) {
                    // last is non-null here because canUndo requires it. Otherwise the tap files a
                    // new report of this type.
                    if (canUndo) AppState.undo(last!!) else AppState.report(id)
                }
            }
            // Opens the more sheet through the callback from MapScreen.
            ActionButton("\u22ef", "\u0415\u0449\u0451", Palette.amber, Modifier.width(72.dp), onMore)
        }
    }

    @Composable
    @JvmName("ActionButton")
    fun ActionButton(emoji: String, label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
        // Height is fixed at 84 dp. The width comes from the modifier the caller passes, either a
        // weight or a fixed width.
        Column(
            modifier.height(84.dp).shadow(6.dp, RoundedCornerShape(18.dp)).clip(RoundedCornerShape(18.dp)).background(color)
                .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(18.dp))
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(emoji, fontSize = 30.sp)
            // maxLines = 1 keeps long labels from growing the button.
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun MoreSheet(onDismiss: () -> Unit, onHelp: () -> Unit) {
        // The sheet is dismissed through onDismiss, both by the system and after a type is picked.
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.card) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Types are laid out three per row. A short last row still fills the width through
                // weight, so with seven types the seventh button spans the whole row.
                for (row in HazardTypes.all.chunked(3)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (type in row) {
                            ActionButton(type.emoji, type.title, Color(type.color), Modifier.weight(1f)) {
                                // Files the report, then closes the sheet.
                                AppState.report(type.id)
                                onDismiss()
                            }
                        }
                    }
                }
                // The help button calls onHelp, which in MapScreen closes the sheet and opens
                // HelpRequestDialog.
                ActionButton("\ud83c\udd98", "\u041d\u0443\u0436\u043d\u0430 \u043f\u043e\u043c\u043e\u0449\u044c", Palette.red, Modifier.fillMaxWidth(), onHelp)
            }
        }
    }

    @Composable
    fun ReportCard(report: Hazard, prompt: String?, onClose: () -> Unit) {
        val type = HazardTypes.byId(report.type)
        // Collected here, so the distance updates as the user moves while the card is open.
        val here by AppState.location.collectAsState()
        // Straight-line distance in meters from the current location, truncated to Int. It is null
        // when there is no location fix, which also hides the distance text and the vote hint.
        val distance = here?.let { loc ->
            val out = FloatArray(1)
            Location.distanceBetween(loc.latitude, loc.longitude, report.lat, report.lon, out)
            out[0].toInt()
        }
        // Converts the current time to seconds and subtracts report.time, so report.time is taken
        // as epoch seconds. A time in the future is clamped to 0. For example, 1000000 minus
        // 999700 is 300 seconds, which is 5 minutes.
        val minutes = ((System.currentTimeMillis() / 1000 - report.time) / 60).coerceAtLeast(0L)
        Column(
            Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(18.dp)).clip(RoundedCornerShape(18.dp))
                .background(Palette.card).padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${type.emoji}  ${type.title}", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, null, tint = Color.White)
                }
            }
            // Only the status value ok counts as confirmed. Any other value shows the unconfirmed
            // wording.
            val status = if (report.status == "ok") "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e"
            else "\u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e"
            // Under one minute shows a just-now text. Under 60 minutes shows minutes. Under 1440
            // shows hours and minutes, so 125 becomes 2 and 5. Longer ages show whole days, so
            // 3000 minutes gives 3000 / 60 / 24 = 2.
            val age = if (minutes < 1L) {
                "\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e"
            } else {
                val ago = if (minutes < 60L) {
                    "$minutes \u043c\u0438\u043d"
                } else if (minutes < 1440L) {
                    "${minutes / 60} \u0447 ${minutes % 60} \u043c\u0438\u043d"
                } else {
                    "${minutes / 60 / 24} \u0434\u043d"
                }
                ago + " \u043d\u0430\u0437\u0430\u0434"
            }
            val votes = "\u0434\u0430 ${report.yes} \u00b7 \u043d\u0435\u0442 ${report.no}"
            // At 1000 m or more it shows kilometers with one decimal, so 1530 gives 1.5.
            // String.format has no Locale here, so the device locale sets the decimal separator.
            // Shorter distances show whole meters.
            val dist = distance?.let {
                if (it >= 1000) String.format("%.1f \u043a\u043c", it / 1000.0f) else "$it \u043c"
            }
            // listOfNotNull drops the distance part when there is no fix, so the line never shows
            // an empty segment.
            Text(listOfNotNull(age, status, votes, dist).joinToString(" \u00b7 "), color = Palette.muted, fontSize = 14.sp)
            if (prompt != null) {
                Spacer(Modifier.height(6.dp))
                Text(prompt, color = Color.White, fontSize = 16.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The author's own report gets a removal hint. Otherwise, a non-empty myVote shows the
            // earlier answer: the value yes picks one word and any other value picks the other.
            if (report.mine) {
                Text(
                    "\u042d\u0442\u043e \u0432\u0430\u0448\u0430 \u043e\u0442\u043c\u0435\u0442\u043a\u0430. \u0415\u0441\u043b\u0438 \u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u0443\u0436\u0435 \u0438\u0441\u0447\u0435\u0437\u043b\u0430 \u2014 \u0441\u043d\u0438\u043c\u0438\u0442\u0435 \u0435\u0451.",
                    color = Palette.muted, fontSize = 13.sp
                )
            } else if (report.myVote.isNotEmpty()) {
                Text(
                    "\u0412\u044b \u0443\u0436\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b\u0438: " +
                        (if (report.myVote == "yes") "\u0435\u0441\u0442\u044c" else "\u043d\u0435\u0442"),
                    color = Palette.muted, fontSize = 13.sp
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The owner sees a single remove button. Everyone else sees yes and no vote
                // buttons.
                if (report.mine) {
                    Button(
                        onClick = { AppState.remove(report); onClose() },
                        modifier = Modifier.weight(1f).height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.red)
                    ) { Text("\u0421\u043d\u044f\u0442\u044c \u043e\u0442\u043c\u0435\u0442\u043a\u0443") }
                } else {
                    Button(
                        onClick = { AppState.vote(report, "yes"); onClose() },
                        modifier = Modifier.weight(1f).height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.green)
                    ) { Text("\u0415\u0441\u0442\u044c") }
                    Button(
                        onClick = { AppState.vote(report, "no"); onClose() },
                        modifier = Modifier.weight(1f).height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.red)
                    ) { Text("\u041d\u0435\u0442") }
                }
            }
            // The hint appears beyond 400 m for reports the user did not make. The vote buttons
            // stay visible, so the check on distance is left to AppState or the server.
            if (!report.mine && distance != null && distance > 400) {
                Text(
                    "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u0430\u0442\u044c \u043c\u043e\u0436\u043d\u043e, \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430\u0445\u043e\u0434\u044f\u0441\u044c \u0440\u044f\u0434\u043e\u043c (\u0434\u043e 400 \u043c)",
                    Modifier.padding(top = 6.dp), color = Palette.muted, fontSize = 12.sp
                )
            }
        }
    }

    @Composable
    fun SettingsScreen(onBack: () -> Unit, onLogin: () -> Unit) {
        val context = LocalContext.current
        // Each setting is seeded once from the stored preference when the screen opens, with its
        // default used for a missing key. From then on the local state and the preference are
        // updated together on every change.
        val buttons = remember { mutableStateOf(Prefs.buttons()) }
        val overlayOn = remember { mutableStateOf(Prefs.sp.getBoolean("overlay_on", true)) }
        var overlaySize by remember { mutableIntStateOf(Prefs.sp.getInt("overlay_size", 1)) }
        var voiceOn by remember { mutableStateOf(Prefs.sp.getBoolean("voice_on", true)) }
        // The getString result can be null, so the elvis falls back to the same default voice id.
        var voice by remember { mutableStateOf(Prefs.sp.getString("voice", "irina") ?: "irina") }
        var alertDist by remember { mutableIntStateOf(Prefs.sp.getInt("alert_dist", 1000)) }
        var askVotes by remember { mutableStateOf(Prefs.sp.getBoolean("ask_votes", true)) }
        var mapTheme by remember { mutableIntStateOf(Prefs.sp.getInt("map_theme", 0)) }
        // Keyed on the counter, as is batteryOk below, so both are checked again on resume after
        // the user visits system settings.
        val canOverlay = remember(refreshCounter.intValue) { Settings.canDrawOverlays(context) }
        val powerManager = context.getSystemService(PowerManager::class.java)
        val batteryOk = remember(refreshCounter.intValue) { powerManager.isIgnoringBatteryOptimizations(context.packageName) }
        val profile = remember { mutableStateOf<JSONObject?>(null) }
        // Loaded once when settings opens. While it is null, the profile section shows a loading
        // line.
        LaunchedEffect(Unit) { profile.value = HazardClient.profile() }

        Column(
            Modifier.fillMaxSize().background(Palette.background).systemBarsPadding()
                .verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Color.White) }
                Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            SectionHeader("\u0410\u043a\u043a\u0430\u0443\u043d\u0442")
            // A successful nickname save replaces the profile with the returned object, which also
            // resets the nickname field through its remember key.
            AccountSection(profile.value, onLogin) { profile.value = it }

            SectionHeader("\u041a\u043d\u043e\u043f\u043a\u0438 (\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435 \u0438 \u043f\u043e\u0432\u0435\u0440\u0445 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439)")
            Text(
                "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043e\u0442 1 \u0434\u043e 3 \u2014 \u0432 \u044d\u0442\u043e\u043c \u043f\u043e\u0440\u044f\u0434\u043a\u0435 \u043e\u043d\u0438 \u0431\u0443\u0434\u0443\u0442 \u0441\u0442\u043e\u044f\u0442\u044c",
                color = Palette.hint, fontSize = 13.sp
            )
            Spacer(Modifier.height(8.dp))
            // The same three-per-row grid as the more sheet. Each tile shows its place in the
            // chosen order.
            for (row in HazardTypes.all.chunked(3)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (type in row) {
                        // The position of this type among the chosen buttons, or -1 if it is not
                        // chosen. The badge shows it counted from 1.
                        val index = buttons.value.indexOf(type.id)
                        Box(
                            Modifier.weight(1f).height(74.dp).clip(RoundedCornerShape(14.dp))
                                .background(if (index >= 0) Color(type.color) else Palette.card)
                                .border(2.dp, if (index >= 0) Color.White else Color.Transparent, RoundedCornerShape(14.dp))
                                .clickable {
                                    // Keeps between one and three buttons. For example, with a, b,
                                    // c chosen, tapping an unchosen d changes nothing; tapping b
                                    // leaves a, c; tapping a when a is the only choice keeps it.
                                    // New picks are appended, so their order is the order of
                                    // tapping.
                                    val current = buttons.value
                                    buttons.value = if (index >= 0) {
                                        if (current.size > 1) current - type.id else current
                                    } else if (current.size < 3) {
                                        current + type.id
                                    } else {
                                        current
                                    }
                                    // Saves the list, then bumps the counter so the action bar's
                                    // remember reads the new buttons.
                                    Prefs.setButtons(buttons.value)
                                    refreshCounter.intValue++
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(type.emoji, fontSize = 24.sp)
                                Text(type.title, color = Color.White, fontSize = 11.sp, maxLines = 1)
                            }
                            if (index >= 0) {
                                Text(
                                    (index + 1).toString(),
                                    Modifier.align(Alignment.TopEnd).padding(5.dp).clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 6.dp),
                                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            SwitchRow(
                "\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043a\u043d\u043e\u043f\u043a\u0438, \u043a\u043e\u0433\u0434\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0441\u0432\u0451\u0440\u043d\u0443\u0442\u043e",
                overlayOn.value
            ) {
                // The switch, the preference and the permission prompt change together. Turning it
                // on without the overlay permission jumps straight to the system page.
                overlayOn.value = it
                Prefs.sp.edit().putBoolean("overlay_on", it).apply()
                if (it && !Settings.canDrawOverlays(this@MainActivity)) openOverlaySettings()
            }
            // The button stays until the permission is granted and the counter is bumped on
            // return.
            if (overlayOn.value && !canOverlay) {
                OutlinedButton(onClick = { openOverlaySettings() }, modifier = Modifier.fillMaxWidth()) {
                    Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u043f\u043e\u043a\u0430\u0437 \u043f\u043e\u0432\u0435\u0440\u0445 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439")
                }
            }
            Text(
                "\u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u043b\u0430\u0432\u0430\u044e\u0449\u0438\u0445 \u043a\u043d\u043e\u043f\u043e\u043a",
                Modifier.padding(top = 8.dp), color = Color.White, fontSize = 15.sp
            )
            // Index 0 to 2 is stored under overlay_size. The counter bump lets counter-keyed
            // readers pick up the new size.
            SegmentPicker(
                listOf("\u041c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0435", "\u0421\u0440\u0435\u0434\u043d\u0438\u0435", "\u0411\u043e\u043b\u044c\u0448\u0438\u0435"),
                overlaySize
            ) {
                overlaySize = it
                Prefs.sp.edit().putInt("overlay_size", it).apply()
                refreshCounter.intValue++
            }

            SectionHeader("\u0413\u043e\u043b\u043e\u0441")
            SwitchRow("\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u044b\u0435 \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u044f", voiceOn) {
                voiceOn = it
                Prefs.sp.edit().putBoolean("voice_on", it).apply()
            }
            // Each entry pairs a voice id with a display name. Tapping the row and tapping the
            // radio button store the same id.
            for ((id, name) in Voices.all()) {
                Row(
                    Modifier.fillMaxWidth().clickable {
                        voice = id
                        Prefs.sp.edit().putString("voice", id).apply()
                    }.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = voice == id, onClick = {
                        voice = id
                        Prefs.sp.edit().putString("voice", id).apply()
                    })
                    Text(name, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                    // Plays a sample of that voice without selecting it.
                    IconButton(onClick = { Voices.preview(id) }) {
                        Icon(Icons.Filled.PlayArrow, null, tint = Color.White)
                    }
                }
            }
            Text(
                "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0430\u0442\u044c \u0437\u0430",
                Modifier.padding(top = 8.dp), color = Color.White, fontSize = 15.sp
            )
            // The three allowed warning distances in meters.
            val distances = listOf(500, 1000, 1500)
            val distanceLabels = distances.map {
                // Locale.ROOT fixes the dot as the separator, so replace can strip .0. 1000
                // formats as 1.0, becomes 1, and keeps the unit. 1500 stays 1.5. 500 stays in
                // meters.
                if (it >= 1000) String.format(Locale.ROOT, "%.1f \u043a\u043c", it / 1000.0f).replace(".0", "") else "$it \u043c"
            }
            // A stored distance outside the list highlights the first segment, but alertDist keeps
            // the stored value until the user taps a segment.
            var distanceIndex = distances.indexOf(alertDist)
            if (distanceIndex < 0) {
                distanceIndex = 0
            }
            SegmentPicker(distanceLabels, distanceIndex) {
                // The tapped index maps back to meters, which become both the state and the
                // preference.
                alertDist = distances[it]
                Prefs.sp.edit().putInt("alert_dist", distances[it]).apply()
            }
            SwitchRow(
                "\u0421\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u0442\u044c \u00ab\u0435\u0449\u0451 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435?\u00bb \u043f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0435\u0437\u0434\u0430 \u043e\u0442\u043c\u0435\u0442\u043a\u0438",
                askVotes
            ) {
                askVotes = it
                Prefs.sp.edit().putBoolean("ask_votes", it).apply()
            }

            SectionHeader("\u0420\u0430\u0446\u0438\u044f \u0438 \u0447\u0430\u0442")
            // These remembers sit at fixed positions inside the column, so recomposition keeps
            // their state.
            var radioOn by remember { mutableStateOf(Prefs.sp.getBoolean("radio_on", true)) }
            var readChat by remember { mutableStateOf(Prefs.sp.getBoolean("read_chat", true)) }
            var overlayRadio by remember { mutableStateOf(Prefs.sp.getBoolean("overlay_radio", true)) }
            SwitchRow(
                "\u0421\u043b\u0443\u0448\u0430\u0442\u044c \u0440\u0430\u0446\u0438\u044e (\u0433\u043e\u043b\u043e\u0441\u043e\u0432\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f)",
                radioOn
            ) {
                radioOn = it
                Prefs.sp.edit().putBoolean("radio_on", it).apply()
            }
            SwitchRow(
                "\u0427\u0438\u0442\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0447\u0430\u0442\u0430 \u0432\u0441\u043b\u0443\u0445",
                readChat
            ) {
                readChat = it
                Prefs.sp.edit().putBoolean("read_chat", it).apply()
            }
            SwitchRow(
                "\u041a\u043d\u043e\u043f\u043a\u0430 \u0440\u0430\u0446\u0438\u0438 \ud83c\udf99 \u043f\u043e\u0432\u0435\u0440\u0445 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439",
                overlayRadio
            ) {
                overlayRadio = it
                Prefs.sp.edit().putBoolean("overlay_radio", it).apply()
                // Like the overlay buttons switch, enabling this without the permission opens the
                // system overlay page.
                if (it && !Settings.canDrawOverlays(this@MainActivity)) openOverlaySettings()
            }
            Text(
                "\u0420\u0430\u0446\u0438\u044f: \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \ud83c\udf99 \u0438 \u0433\u043e\u0432\u043e\u0440\u0438\u0442\u0435. \u00ab\u0420\u044f\u0434\u043e\u043c\u00bb \u0441\u043b\u044b\u0448\u0430\u0442 \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0438 \u0432 3 \u043a\u043c \u0432 \u0433\u043e\u0440\u043e\u0434\u0435 \u0438 15 \u043a\u043c \u0437\u0430 \u0433\u043e\u0440\u043e\u0434\u043e\u043c; \u043d\u0430 \u043a\u0430\u043d\u0430\u043b\u0435 1\u201399 \u2014 \u0432\u0441\u0435, \u043a\u0442\u043e \u0435\u0433\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u043b. \u041f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u0432 \u0447\u0430\u0442\u0435 \u043c\u043e\u0436\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0435.",
                color = Palette.hint, fontSize = 12.sp
            )

            SectionHeader("\u041e\u043f\u043e\u0432\u0435\u0449\u0435\u043d\u0438\u044f")
            var helpAlerts by remember { mutableStateOf(Prefs.sp.getBoolean("help_alerts", true)) }
            var fastAlerts by remember { mutableStateOf(Prefs.sp.getBoolean("fast_alerts", true)) }
            SwitchRow(
                "\u041f\u0440\u043e\u0441\u044c\u0431\u044b \u00ab\u043f\u0440\u0438\u043a\u0443\u0440\u0438\u0442\u044c\u00bb \u0440\u044f\u0434\u043e\u043c",
                helpAlerts
            ) {
                helpAlerts = it
                Prefs.sp.edit().putBoolean("help_alerts", it).apply()
            }
            SwitchRow(
                "\u041c\u0430\u0448\u0438\u043d\u044b \u0431\u044b\u0441\u0442\u0440\u0435\u0435 140 \u043a\u043c/\u0447 \u0440\u044f\u0434\u043e\u043c (500 \u043c)",
                fastAlerts
            ) {
                fastAlerts = it
                Prefs.sp.edit().putBoolean("fast_alerts", it).apply()
            }

            SectionHeader("\u041a\u0430\u0440\u0442\u0430")
            // Stores 0, 1 or 2 and bumps the counter. The map is still composed underneath, so
            // MapScreen reads the new theme and re-themes it at once.
            SegmentPicker(
                listOf("\u041a\u0430\u043a \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0435", "\u0421\u0432\u0435\u0442\u043b\u0430\u044f", "\u0422\u0451\u043c\u043d\u0430\u044f"),
                mapTheme
            ) {
                mapTheme = it
                Prefs.sp.edit().putInt("map_theme", it).apply()
                refreshCounter.intValue++
            }

            SectionHeader("\u0420\u0430\u0431\u043e\u0442\u0430 \u0432 \u0444\u043e\u043d\u0435")
            // When the app is not exempt from battery optimization, a button opens the system list
            // where the user can exempt it. Returning triggers onResume, and the counter re-checks
            // the status.
            if (batteryOk) {
                Text(
                    "\u042d\u043a\u043e\u043d\u043e\u043c\u0438\u044f \u0431\u0430\u0442\u0430\u0440\u0435\u0438 \u0434\u043b\u044f SuperMap \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u2014 \u0445\u043e\u0440\u043e\u0448\u043e.",
                    color = Palette.hint, fontSize = 14.sp
                )
            } else {
                Text(
                    "\u041d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u044b \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u044e\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432 \u0444\u043e\u043d\u0435. \u0427\u0442\u043e\u0431\u044b \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u044f \u043d\u0435 \u043f\u0440\u043e\u043f\u0430\u0434\u0430\u043b\u0438:",
                    color = Palette.hint, fontSize = 14.sp
                )
                OutlinedButton(
                    onClick = { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044d\u043a\u043e\u043d\u043e\u043c\u0438\u044e \u0431\u0430\u0442\u0430\u0440\u0435\u0438")
                }
            }

            SectionHeader("\u041c\u043e\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c")
            // optInt and optBoolean return 0 or false for missing keys, so an incomplete profile
            // still shows numbers.
            val info = profile.value
            if (info == null) {
                Text("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026", color = Palette.hint)
            } else {
                Text(
                    "\u041e\u0442\u043c\u0435\u0442\u043e\u043a: " + info.optInt("reports") +
                        " \u00b7 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e \u0434\u0440\u0443\u0433\u0438\u043c\u0438: " + info.optInt("confirmed"),
                    color = Color.White, fontSize = 15.sp
                )
                // The trust score is shown only in the not-trusted wording.
                Text(
                    if (info.optBoolean("trusted"))
                        "\u0421\u0442\u0430\u0442\u0443\u0441: \u043d\u0430\u0434\u0451\u0436\u043d\u044b\u0439 \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u2014 \u0432\u0430\u0448\u0438 \u043e\u0442\u043c\u0435\u0442\u043a\u0438 \u0441\u0440\u0430\u0437\u0443 \u0432\u0438\u0434\u043d\u044b \u043a\u0430\u043a \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u044b\u0435"
                    else
                        "\u0421\u0442\u0430\u0442\u0443\u0441: \u043d\u043e\u0432\u0438\u0447\u043e\u043a \u2014 \u0432\u0430\u0448\u0438 \u043e\u0442\u043c\u0435\u0442\u043a\u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u044e\u0442\u0441\u044f \u0432\u0442\u043e\u0440\u044b\u043c \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u043c. \u0420\u0435\u0439\u0442\u0438\u043d\u0433: " + info.optInt("trust"),
                    color = Palette.hint, fontSize = 13.sp
                )
            }
            Text(
                "\u041e\u0442 \u0441\u043f\u0430\u043c\u0430 \u0437\u0430\u0449\u0438\u0449\u0430\u044e\u0442: \u0432\u0445\u043e\u0434 \u043f\u043e \u043f\u043e\u0447\u0442\u0435 \u0438\u043b\u0438 Google, \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043f\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435, \u043e\u0442\u043c\u0435\u0442\u043a\u0430 \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0442\u043e\u0447\u043a\u0435, \u0433\u0434\u0435 \u0432\u044b \u0440\u0435\u0430\u043b\u044c\u043d\u043e \u0435\u0434\u0435\u0442\u0435, \u043b\u0438\u043c\u0438\u0442\u044b \u043e\u0442\u043c\u0435\u0442\u043e\u043a, \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u0430\u043d\u0438\u0435 \u00ab\u0435\u0441\u0442\u044c/\u043d\u0435\u0442\u00bb \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u0439 \u0440\u044f\u0434\u043e\u043c \u0438 \u0440\u0435\u0439\u0442\u0438\u043d\u0433 \u0434\u043e\u0432\u0435\u0440\u0438\u044f.",
                Modifier.padding(top = 8.dp), color = Palette.hint, fontSize = 12.sp
            )
            Spacer(Modifier.height(24.dp))
            // AppState.shutdown runs first, then finishAffinity finishes this task's activities.
            Button(
                onClick = { AppState.shutdown(context); finishAffinity() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.red)
            ) {
                Text("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 SuperMap")
            }
            Text(
                "\u0412\u0435\u0440\u0441\u0438\u044f 0.2.0 \u00b7 \u043a\u0430\u0440\u0442\u0430 \u00a9 OpenStreetMap, Protomaps",
                Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 24.dp),
                color = Palette.hint, fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }
    }

    @Composable
    fun AccountSection(info: JSONObject?, onLogin: () -> Unit, onSaved: (JSONObject?) -> Unit) {
        val scope = rememberCoroutineScope()
        // Uses the profile's account flag once the profile has loaded, and the stored account
        // preference before that. A loaded profile without the key counts as signed out.
        val signedIn = info?.optBoolean("account") ?: Prefs.sp.getBoolean("account", false)
        // Signed-out users see only the explanation and a login button. The early return skips the
        // rest.
        if (!signedIn) {
            Text(
                "\u0412\u044b \u043d\u0435 \u0432\u043e\u0448\u043b\u0438 \u2014 \u043a\u0430\u0440\u0442\u0443 \u0432\u0438\u0434\u043d\u043e, \u043d\u043e \u043e\u0442\u043c\u0435\u0447\u0430\u0442\u044c, \u043f\u0440\u043e\u0441\u0438\u0442\u044c \u043f\u043e\u043c\u043e\u0449\u044c \u0438 \u0433\u043e\u0432\u043e\u0440\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f.",
                color = Palette.muted, fontSize = 14.sp
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onLogin, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text("\u0412\u043e\u0439\u0442\u0438")
            }
            return
        }
        // optString gives an empty string for a missing key. In that case, or before the profile
        // loads, the stored account email is used.
        var email = info?.optString("email") ?: ""
        if (email.isEmpty()) {
            email = Prefs.sp.getString("account_email", "") ?: ""
        }
        // Only the method value google gets the Google label. Anything else, including a missing
        // value, gets the other label.
        val method = if (info?.optString("method") == "google") "Google" else "\u043f\u043e\u0447\u0442\u0430"
        Text("\u0412\u044b \u0432\u043e\u0448\u043b\u0438: " + email + " (" + method + ")", color = Color.White, fontSize = 15.sp)
        // Keyed on info, so a new profile object, such as the one returned by a save, resets the
        // field to the saved nickname.
        val nick = remember(info) { mutableStateOf(info?.optString("nick") ?: "") }
        val error = remember { mutableStateOf<String?>(null) }
        // The stored name is used only while info is null. A loaded profile without a name shows
        // an empty one.
        val name = info?.optString("name") ?: (Prefs.sp.getString("account_name", "") ?: "")
        Text(
            "\u0418\u043c\u044f, \u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u0438\u0434\u044f\u0442 \u0434\u0440\u0443\u0433\u0438\u0435: " + name,
            color = Palette.muted, fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = nick.value,
                onValueChange = { nick.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("\u041d\u0438\u043a") },
                singleLine = true
            )
            TextButton(onClick = {
                scope.launch {
                    runCatching { HazardClient.saveNick(nick.value) }
                        .onSuccess { error.value = null; onSaved(it) }
                        .onFailure { error.value = it.message }
                }
            }) {
                Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
            }
        }
        error.value?.let {
            Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp)
        }
        // Signs out, then moves to the login screen through onLogin.
        TextButton(onClick = { HazardClient.signOut(); onLogin() }) {
            Text("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
        }
    }

    @Composable
    fun SectionHeader(title: String) {
        // 20 dp above and 6 dp below put space between sections.
        Spacer(Modifier.height(20.dp))
        Text(title, color = Palette.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
    }

    @Composable
    fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(
            Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }

    @Composable
    fun SegmentPicker(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
        // Equal-width segments. An index outside the options highlights none of them.
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(Palette.card)) {
            options.forEachIndexed { index, label ->
                Box(
                    Modifier.weight(1f).height(42.dp)
                        .background(if (index == selected) Palette.accent else Color.Transparent)
                        .clickable { onSelect(index) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(label, color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }

    @Composable
    fun UpdateDialog() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // progress is null until an install starts, then holds a percentage. error holds the last
        // failure message.
        val update = remember { mutableStateOf<UpdateInfo?>(null) }
        val progress = remember { mutableStateOf<Int?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        // Checked once per time the dialog enters composition. A null result means no update, and
        // the return below shows nothing.
        LaunchedEffect(Unit) { update.value = AppUpdater.check() }
        val info = update.value ?: return
        AlertDialog(
            onDismissRequest = { if (progress.value == null) update.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Clears the old error and shows 0 percent before the install starts. The
                        // callback passes each new percentage to the dialog.
                        error.value = null
                        progress.value = 0
                        runCatching { AppUpdater.install(context, info) { progress.value = it } }
                            .onFailure { error.value = it.message; progress.value = null }
                    }
                }) {
                    Text("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
                }
            },
            dismissButton = {
                TextButton(onClick = { update.value = null }) {
                    Text("\u041f\u043e\u0437\u0436\u0435")
                }
            },
            title = { Text(info.version) },
            text = {
                Column {
                    Text(info.notes)
                    progress.value?.let { Text("$it%") }
                    error.value?.let { Text(it, color = Palette.red) }
                }
            }
        )
    }

    companion object {
        /** Makes every remember keyed on the counter re-read prefs and system state. */
        fun bumpRefresh(activity: MainActivity) {
            // Lets code outside the activity trigger the same re-read that onResume does.
            activity.refreshCounter.intValue++
        }
    }
}
