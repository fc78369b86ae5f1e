/*
 * Compose screens and cards for the map app: a channel chat, a login screen (Google or an e-mailed
 * code), a screen shown while the server refuses this app version, a help-request card and dialog,
 * a push-to-talk button and a fake-location banner. Each reads shared state by collecting flows
 * from HazardClient, HelpNotifier, PttRecorder and AuthRepository, and keeps its own screen state
 * in remembered MutableStates. Taps go to small action objects from app.core, whose behaviour is
 * selected by a numeric argument. Network and login work is launched on the composable's coroutine
 * scope, and a busy or progress state disables the buttons while it runs.
 */
package core

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.ActionRunner
import app.core.AppUpdater
import app.core.AppUtil
import app.core.AuthRepository
import app.core.ButtonRenderer
import app.core.ChannelConfirmButton
import app.core.ChannelPicker
import app.core.ChargeCard
import app.core.ChatItem
import app.core.ElapsedTimeTicker
import app.core.HazardClient
import app.core.Help
import app.core.HelpCardContent
import app.core.HelpNotifier
import app.core.Info
import app.core.InputResetAction
import app.core.LatestIndexUpdater
import app.core.LoginCoroutine
import app.core.PermissionAction
import app.core.PermissionEffect
import app.core.PlaceholderContent
import app.core.PttRecorder
import app.core.ResendCodeLabel
import app.core.ResolveFileCoroutine
import app.core.ScreenContent
import app.core.SelectionCallback
import app.core.SettingsUpdater
import app.core.SliderStatusPanel
import app.core.SosSheetContent
import app.core.StateAction
import app.core.UiBlockRenderer
import app.core.UiLambda
import app.core.requestCode
import app.core.submitCode
import app.util.Formats
import java.io.File
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import net.prinobex.supermap.MainActivity
import org.json.JSONObject

/** The update the server offers; its title is the version name. */
typealias UpdateInfo = app.core.Info

/**
 * Reads Info's name, so the locked screen's heading shows the version name the server offers.
 */
val UpdateInfo.version: String get() = name

/**
 * The chat of the tuned channel ("near" or 1–99). Opening it clears the unread count; text goes out
 * only while standing (StateAction 15), voice through the talk button.
 */
@Composable
fun ChatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val messages = HelpNotifier.chatMessages.collectAsState()
    // Starts from the saved "channel" preference, or "near" when it is missing; the title and both
    // chips compare this value with "near".
    val channel = remember { mutableStateOf<Any?>(Prefs.sp.getString("channel", "near") ?: "near") }
    val text = remember { mutableStateOf<Any?>("") }
    val picking = remember { mutableStateOf<Any?>(false) }
    val channelText = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on Unit, so the effect runs once when the chat enters composition, and its dispose
    // runs when the chat leaves.
    DisposableEffect(Unit) { PermissionEffect(context, 0).invoke(this) as DisposableEffectResult }
    // Keyed on the message count, so the updater runs again each time the list grows or shrinks,
    // for example from 4 to 5 messages; a change during a run cancels that run.
    LaunchedEffect(messages.value.size) { LatestIndexUpdater(listState, messages).update() }
    Column(Modifier.fillMaxSize().background(Palette.background).systemBarsPadding().imePadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ScreenContent.BACK_BUTTON(currentComposer, 0) }
            // "near" gives "Рядом"; any other value is shown after "Канал", so channel 7 gives
            // "Канал 7".
            val title = if (channel.value == "near") "Рядом" else "Канал ${channel.value}"
            Text(title, Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Only one chip is highlighted: the "Рядом" chip when the channel is "near", the
            // "Канал" chip for any other value.
            ChannelItem("Рядом", channel.value == "near", Modifier, StateAction(channel, 12))
            Spacer(Modifier.width(6.dp))
            // This chip's action works on picking, which opens the number dialog below, rather
            // than changing channel directly.
            ChannelItem("Канал", channel.value != "near", Modifier, StateAction(picking, 17))
        }
        // With weight 1f the list takes the height left over, so the input row stays at the bottom
        // above the IME padding.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), listState, PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { UiLambda(2, messages).invoke(this) }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The value is cast from the Any? state; edits go back through SettingsUpdater, and
            // maxLines lets a message grow to three lines.
            OutlinedTextField(
                value = text.value as String,
                onValueChange = SettingsUpdater(text, 11),
                modifier = Modifier.weight(1f),
                label = { ScreenContent.MESSAGE_LABEL(currentComposer, 0) },
                maxLines = 3
            )
            IconButton(onClick = StateAction(text, 15)) { Icon(Icons.Filled.Send, "Отправить", tint = Color.White) }
        }
    }
    // Compared with true because picking is typed Any?; the dialog is composed only while it holds
    // true.
    if (picking.value == true) {
        // The same callback serves the picker and the confirm button, so both change channel and
        // picking in the same way.
        val select = SelectionCallback(channel, picking, 1)
        // The confirm button gets the typed text as Int?: "42" gives 42, while "" or "abc" gives
        // null; a chosen number goes to ActionRunner with mode 3. Dismissing and Cancel both run
        // StateAction 16 on picking.
        AlertDialog(
            onDismissRequest = StateAction(picking, 16),
            title = { ScreenContent.CHANNEL_NUMBER_LABEL(currentComposer, 0) },
            text = { ChannelPicker(channelText, select) },
            confirmButton = { ChannelConfirmButton(channelText.value.toIntOrNull()) { ActionRunner(select, 3, it).invoke() } },
            dismissButton = { TextButton(onClick = StateAction(picking, 16)) { ButtonRenderer.cancelButton(this, currentComposer, 0) } }
        )
    }
}

/** One chat message: sender, distance and time, then the text or a voice message to play. */
@Composable
fun ChatBubble(item: ChatItem) {
    // Own messages use the accent colour at 35% opacity, others the card colour.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (item.mine) Palette.accent.copy(alpha = 0.35f) else Palette.card).padding(10.dp)
    ) {
        // ts is in seconds and Date needs milliseconds; empty parts are dropped by the filter, so
        // a message with no sender and dist 1530 reads "1.5 км · 12:30".
        val about = listOf(item.from, Formats.formatDistance(item.dist), AppUtil.timeFormat.format(Date(item.ts * 1000)))
        Text(about.filter { it.isNotEmpty() }.joinToString(" · "), color = Palette.hint, fontSize = 12.sp)
        // Only kind "voice" gets the play row; any other kind shows item.text.
        if (item.kind == "voice") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { PermissionAction(3, item).invoke() }) { ScreenContent.LISTEN_BUTTON(currentComposer, 0) }
                // The duration is rounded to whole seconds: 3.6 shows "4 с", 3.4 shows "3 с".
                Text("${item.dur.roundToInt()} с", color = Color.White, fontSize = 14.sp)
            }
        } else {
            Text(item.text, color = Color.White, fontSize = 16.sp)
        }
    }
}

/** A channel chip of the chat's top row. */
@Composable
fun ChannelItem(title: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the padded area also takes taps.
    Box(
        modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) Palette.accent else Palette.card)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(title, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Google, or an e-mail code: request it, enter the 6 digits, resend after a minute. "Later" keeps
 * the app to watching the map.
 */
@Composable
fun LoginScreen(onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled with the saved "account_email", or empty.
    val email = remember { mutableStateOf(Prefs.sp.getString("account_email", "") ?: "") }
    val code = remember { mutableStateOf("") }
    @Suppress("UNCHECKED_CAST")
    val codeInput = code.let { it as MutableState<Any?> }
    val sent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // resendAt and now both use the elapsedRealtime clock in milliseconds, so deep sleep or a
    // change of wall-clock time does not skew the countdown.
    val resendAt = remember { mutableLongStateOf(0L) }
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val emailEnabled by AuthRepository.emailEnabled.collectAsState()
    // Restarts the ticker whenever sent flips; the ticker is what moves now forward for the
    // countdown.
    LaunchedEffect(sent.value) { ElapsedTimeTicker(sent, now).invoke(this) }
    Column(
        Modifier.fillMaxSize().background(Palette.background).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ScreenContent.BACK_BUTTON_ALT(currentComposer, 0) }
            Text("Вход", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        // Disabled while busy, so a second tap cannot start another login while one is running.
        Button(
            onClick = { scope.launch { LoginCoroutine(context, onDone, busy, error).invoke(this) } },
            modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value
        ) { ButtonRenderer.googleLoginButton(this, currentComposer, 0) }
        // The e-mail path is shown only while AuthRepository reports it as enabled; otherwise only
        // Google and "Later" remain.
        if (emailEnabled) {
            // Besides email, the change handler also receives sent and code.
            OutlinedTextField(
                value = email.value, onValueChange = InputResetAction(email, sent, code),
                modifier = Modifier.fillMaxWidth(), label = { ScreenContent.EMAIL_LABEL(currentComposer, 0) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            // Before a code is sent, only the request button is shown; it also needs a non-blank
            // address.
            if (!sent.value) {
                Button(
                    onClick = { scope.launch { requestCode(busy, error, email, sent, resendAt) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value && email.value.isNotBlank()
                ) { ButtonRenderer.getCodeButton(this, currentComposer, 0) }
            } else {
                OutlinedTextField(
                    value = code.value, onValueChange = SettingsUpdater(codeInput, 10),
                    modifier = Modifier.fillMaxWidth(), label = { ScreenContent.LETTER_CODE_LABEL(currentComposer, 0) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Enabled only when the code is exactly 6 characters and no request is running.
                Button(
                    onClick = { scope.launch { submitCode(onDone, busy, error, email, code) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value && code.value.length == 6
                ) { ButtonRenderer.loginButton(this, currentComposer, 0) }
                // Rounds up to whole seconds: 59001 ms left gives (59001+999)/1000 = 60, 1 ms
                // gives 1, and 0 gives 0. Once the deadline passes, integer division truncates
                // toward zero, so -500 ms gives 0 and the resend button turns on.
                val secsLeft = (resendAt.longValue - now.longValue + 999) / 1000
                TextButton(
                    onClick = { scope.launch { requestCode(busy, error, email, sent, resendAt) } },
                    enabled = !busy.value && secsLeft <= 0
                ) { ResendCodeLabel(secsLeft).invoke(this, currentComposer, 0) }
            }
        }
        // The last error set by login, code request or submit is shown in red under the form.
        error.value?.let { Text(it, color = Palette.red, fontSize = 14.sp) }
        // The skip flag is saved before onBack, so it is already in the preferences when the
        // previous screen shows again.
        TextButton(onClick = {
            Prefs.sp.edit().putBoolean("login_skipped", true).apply()
            onBack()
        }) { PlaceholderContent.laterLabel(this, currentComposer, 0) }
    }
}

/**
 * Shown while the server refuses this version (426): the update on offer, its download and install,
 * or leaving the app.
 */
@Composable
fun LockedScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<Info?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Runs once; until the check returns, info stays null and no update section or download button
    // is composed.
    LaunchedEffect(Unit) { info.value = AppUpdater.check() }
    Column(
        Modifier.fillMaxSize().background(Palette.background).systemBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Нужно обновить приложение", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Сервер больше не принимает эту версию SuperMap.", color = Palette.muted, fontSize = 16.sp)
        // The version, status panel and download button appear only after a non-null result.
        info.value?.let { update ->
            Spacer(Modifier.height(16.dp))
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                Text(update.version, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                SliderStatusPanel(update, progress, error).invoke()
            }
            Spacer(Modifier.height(16.dp))
            // Disabled only while downloading; at 1f the install can be asked again.
            val p = progress.value
            // progress starts as null, so the button is enabled before the first download;
            // ResolveFileCoroutine gets the error, file and progress states to fill in.
            Button(
                onClick = { scope.launch { ResolveFileCoroutine(context, error, file, progress).invoke(this) } },
                modifier = Modifier.fillMaxWidth().height(52.dp), enabled = p == null || p >= 1f
            ) { UiBlockRenderer(2, file) }
        }
        Spacer(Modifier.height(12.dp))
        // context is cast to MainActivity, so this screen only works when hosted in MainActivity;
        // any other host throws ClassCastException here.
        OutlinedButton(onClick = ActionRunner(context, 0, context as MainActivity), modifier = Modifier.fillMaxWidth()) {
            ButtonRenderer.disableSuperMapButton(this, currentComposer, 0)
        }
    }
}

/**
 * One help card above the report card: my own request first, then the one I am driving to, then
 * the newest request of others that I have not closed.
 */
@Composable
fun HelpRequests(onShow: (Help) -> Unit) {
    val context = LocalContext.current
    val helps by HazardClient.helpRequests.collectAsState()
    val drivers = HazardClient.drivers.collectAsState()
    val dismissed by HelpNotifier.dismissedIds.collectAsState()
    val confirm = remember { mutableStateOf<Any?>(false) }
    // helpRequests values of any other type are skipped.
    val all = helps.values.filterIsInstance<Help>()
    val mine = all.firstOrNull { it.mine }
    val going = all.firstOrNull { it.responding && !it.mine }
    val other = all.filter { !it.mine && !it.responding && it.id !in dismissed }.maxByOrNull { it.created }
    val shown = mine ?: going ?: other
    if (shown != null) {
        Column(
            Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(18.dp)).clip(RoundedCornerShape(18.dp))
                .background(Palette.card).padding(16.dp)
        ) {
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                // The distance is computed before the branch, though only the helper and others'
                // cards take it.
                val dist = HelpNotifier.distanceToMeters(shown.lat, shown.lon)
                // Identity checks choose the card, because shown is one of the three picks above.
                if (shown === mine) {
                    SosSheetContent(shown, drivers, confirm, 1).invoke(this, currentComposer, 0)
                } else if (shown === going) {
                    HelpCardContent(shown, dist, context).invoke(this, currentComposer, 0)
                } else {
                    // created is in seconds: now 1000 s and created 700 s give 300 / 60 = 5
                    // minutes; integer division drops the rest.
                    val minutes = (System.currentTimeMillis() / 1000 - shown.created) / 60
                    ChargeCard(dist, minutes, shown, onShow).invoke(this)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    // mine non-null means my card is the one shown, so this dialog cancels that same request
    // through ActionRunner mode 5.
    if (mine != null && confirm.value == true) {
        AlertDialog(
            onDismissRequest = StateAction(confirm, 16),
            title = { ScreenContent.CANCEL_DIALOG(currentComposer, 0) },
            confirmButton = { TextButton(onClick = ActionRunner(mine, 5, confirm)) { ButtonRenderer.cancelTextButton(this, currentComposer, 0) } },
            dismissButton = { TextButton(onClick = StateAction(confirm, 16)) { ButtonRenderer.noButton(this, currentComposer, 0) } }
        )
    }
}

/** Asks drivers near for a jump start. */
@Composable
fun HelpRequestDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ScreenContent.PROMPT_DIALOG(currentComposer, 0) },
        text = { ScreenContent.DRIVER_NOTICE(currentComposer, 0) },
        confirmButton = {
            TextButton(onClick = { askHelp("jump"); onDismiss() }) { ButtonRenderer.askButton(this, currentComposer, 0) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { ButtonRenderer.cancelDialogButton(this, currentComposer, 0) } }
    )
}

/** Sends a help request (`help`) at the current fix; the server answers help_ok / help_err. */
private fun askHelp(kind: String) {
    // When ensureLoggedIn returns false, nothing is sent and no toast comes from here.
    if (!HelpNotifier.ensureLoggedIn()) return
    val fix = HazardClient.gpsLocation.value
    // Without a fix, no request goes out.
    if (fix == null) {
        HazardClient.showToast("Нет GPS — подождите, пока телефон найдёт спутники")
        return
    }
    // The message is {"t":"help","kind":…,"lat":…,"lon":…}; sendJson's false result means it did
    // not go out.
    val sent = HazardClient.sendJson(JSONObject().put("t", "help").put("kind", kind).put("lat", fix.latitude).put("lon", fix.longitude))
    if (!sent) HazardClient.showToast("Нет связи с сервером")
}

/** Push to talk: hold to record, release to send to the tuned channel. */
@Composable
fun TalkButton() {
    val context = LocalContext.current
    val recording by PttRecorder.recordingState.collectAsState()
    val sending by PttRecorder.sendingState.collectAsState()
    // The granted flag from the system dialog goes to PermissionEffect mode 1.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        PermissionEffect(context, 1).invoke(it)
    }
    Box(
        Modifier.size(56.dp).shadow(4.dp, CircleShape).clip(CircleShape).background(if (recording) Palette.red else Palette.card)
            .pointerInput(Unit) {
                detectTapGestures(onPress = {
                    if (!PttRecorder.hasMicPermission(context)) {
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    } else if (PttRecorder.startRecording(context)) {
                        PttRecorder.stopRecording(context, !tryAwaitRelease())
                    }
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // While a clip is sending, a spinner replaces the mic glyph.
        if (sending) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text("🎙", fontSize = 24.sp)
    }
}

/** Extra banners under the hazard-ahead banner: fake GPS turns reporting off. */
@Composable
fun StatusExtras() {
    // Banner belongs to MainActivity, so this needs to be composed inside it.
    val host = LocalContext.current as MainActivity
    val mock by HazardClient.fakeLocationMode.collectAsState()
    // The banner is shown only while fakeLocationMode is true.
    if (mock) {
        Spacer(Modifier.height(8.dp))
        host.Banner(Palette.red) { ButtonRenderer.bannerCoordsButton(this, currentComposer, 0) }
    }
}
