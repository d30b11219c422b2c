/*
 * Holds the root of the interface. App keeps all shared state in remembered values and picks one
 * full screen in a fixed order of checks: app gates, setup while no person id is stored, the
 * permission request after setup, subscription expiry, the terms notice, then full-screen flows
 * chosen by screen.value, and finally the tabs with the bottom bar. reload fetches readings and
 * the account. It runs whenever the person id changes, and the same state objects are passed on to
 * the save, delete and notice handlers. The user notice and the long-unused dialog are layered on
 * top, but only while MainActivity reports itself unlocked.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The notice version AcceptNotice sends; a stored "noticeAccepted" of another value shows the notice again.
private const val NOTICE_KEY = "43"

/** Loads the person's readings (newest first) and account into the screen's state. */
fun reload(scope: CoroutineScope, personId: MutableState<String?>, readings: SnapshotStateList<Reading>, ctx: Context,
           prefs: SharedPreferences, loading: MutableState<Boolean>, me: MutableState<Me?>, message: MutableState<String?>): Job =
    scope.launch {
        // With no person there is nothing to fetch, and loading stays untouched.
        val pid = personId.value ?: return@launch
        loading.value = true
        // Both calls finish before any state changes. If either fails, the old readings and
        // account stay, and only message is set.
        try {
            val list = Repo.list(pid)
            val m = Repo.me(pid)
            // The snapshot list is cleared and refilled in place, so composables holding this same
            // list see the new readings.
            readings.clear(); readings.addAll(list)
            me.value = m; message.value = null
            // Reminders are rescheduled from the fresh account after every successful load.
            Reminders.schedule(ctx, m)
        } catch (e: ApiException) { message.value = e.message }
        catch (e: Exception) { ErrorReport.report("Readings/list", e); message.value = t(R.string.err_generic) }
        finally { loading.value = false }
    }

/** The root screen: setup while signed out, the terms notice until accepted, then the tabs. */
@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This block runs once per composition of App, so the support data loads and pending error
    // reports are sent before the preferences are first used.
    val prefs = remember {
        AndroidSupport.load(ctx); ErrorReport.sendPending(ctx)
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
    }
    // Read from the stored "personId". Null means signed out and selects SetupScreen.
    val personId = remember { mutableStateOf(prefs.getString("personId", null)) }
    val readings = remember { mutableStateListOf<Reading>() }
    val me = remember { mutableStateOf<Me?>(null) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Holds a Tab key. screen stays "tabs" for the tab content, and any other value takes over the
    // whole screen.
    val tab = remember { mutableStateOf(Tab.HOME.key) }
    val screen = remember { mutableStateOf("tabs") }
    // Seeded from UserNotice.latest. Both are cleared together when the dialog closes.
    val userNotice = remember { mutableStateOf(UserNotice.latest) }
    // The notice version accepted on this device, compared with NOTICE_KEY. It is "" when none was
    // ever stored.
    val noticeLocal = remember { mutableStateOf(prefs.getString("noticeAccepted", null) ?: "") }
    val noticeBusy = remember { mutableStateOf(false) }
    // The time the weight flow started, passed to onSaveWeight.
    val weightAt = remember { mutableLongStateOf(0L) }
    // Passed to onSaveWeight, and as a plain Int to BpScreen, so a new value reaches WeightView
    // and recomposes it.
    val weightVersion = remember { mutableIntStateOf(0) }
    // The BP tab's weight switch, and a weight heard and waiting for its confirmation.
    val weightShown = remember { mutableStateOf(false) }
    val weightKg = remember { mutableStateOf<Double?>(null) }
    // A BP pair heard and waiting for its confirmation ("voice" screen), and the monitor photo ("photo" screen).
    val voiceAt = remember { mutableLongStateOf(0L) }
    val voice = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val voiceSaving = remember { mutableStateOf(false) }
    val photoAt = remember { mutableLongStateOf(0L) }
    // One fixed cache file that the camera writes each new photo into.
    val photoFile = remember { File(ctx.cacheDir, "monitor.jpg") }
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    val photoRead = remember { mutableStateOf<MonitorScan.Result?>(null) }
    val photoSaving = remember { mutableStateOf(false) }
    // An appointment heard (agenda dictation or talk), read and confirmed on the Agenda tab.
    val apptHeard = remember { mutableStateOf<List<String>?>(null) }
    // After a photo is taken: record the time and clear the previous bitmap and result before
    // opening the photo screen, so nothing stale shows. The scan then runs in the background.
    val takePhoto = rememberMonitorCamera(photoFile) {
        photoAt.longValue = System.currentTimeMillis(); photo.value = null; photoRead.value = null; screen.value = "photo"
        scope.launch { cameraScan(photoFile, photo, personId, photoRead, scope) }
    }
    // Incremented on each resume. HomeScreen receives it, and the unused check below is
    // re-remembered on it.
    var refresh by remember { mutableIntStateOf(0) }
    // Set right after setup, so the permission screen shows once before anything below it in the
    // order.
    var perms by remember { mutableStateOf(false) }
    // Set from Home to show the notice again for reading.
    var terms by remember { mutableStateOf(false) }

    // Server status, gate and notice on every resume.
    val owner = LocalLifecycleOwner.current
    // Registers the resume observer on the current owner. The owner and observer are handed to
    // ObserverDisposable for disposal.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // The counter goes up first, then the server status, gate and notice checks run in
                // the background.
                refresh++
                scope.launch { onObserveBase(scope, prefs, userNotice, loading, personId, readings, ctx, me, message) }
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    // Keyed on the person id, so it loads at start and again as soon as setup stores a new id.
    LaunchedEffect(personId.value) { reload(scope, personId, readings, ctx, prefs, loading, me, message) }

    val pid = personId.value
    // The notice shows when the local version differs from NOTICE_KEY, or when the account says
    // the disclaimer is not ok. With me still null, `== false` is false, so a local "43" alone is
    // enough to skip it.
    val needNotice = noticeLocal.value != NOTICE_KEY || me.value?.disclaimerOk == false
    // The order of branches is the priority. Gates come before setup, and the permission request
    // comes before the subscription check, the notice and every flow screen.
    when {
        AppGate.disabled -> Blocked(t(R.string.app_off_title), t(R.string.app_off_text), t(R.string.app_off_download), pid, scope)
        AndroidSupport.obsolete -> Blocked(t(R.string.old_title), t(R.string.old_text), t(R.string.old_download), pid, scope)
        // Stores the id before setting the state. The state change then triggers reload, the PIN
        // is refreshed, and the permission screen follows. The cast assumes App runs inside
        // MainActivity.
        pid == null -> SetupScreen(scope) { id ->
            prefs.edit().putString("personId", id).apply()
            personId.value = id
            (ctx as MainActivity).refreshPin()
            perms = true
        }
        perms -> {
            // The grant result is not inspected. Any answer leaves the permission screen.
            val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms = false }
            PermissionsScreen(onAllow = {
                Steps.markAsked(ctx)
                ask.launch(askedPermissions().map { it.second }.toTypedArray())
            }, onLater = { perms = false })
        }
        AppGate.subExpired -> Blocked(t(R.string.sub_title_expired), t(R.string.sub_data_access), t(R.string.paywall_download), pid, scope)
        needNotice || terms -> {
            // Back is handled only while the notice is being read again. While acceptance is still
            // due, this handler does not intercept back.
            BackHandler(!needNotice) { terms = false }
            NoticeScreen(!needNotice, noticeBusy.value, onClose = { terms = false }) {
                noticeBusy.value = true
                // busy is set before the launch, so the accept button is disabled at once.
                // onAcceptNotice receives noticeBusy to release it.
                scope.launch { onAcceptNotice(ctx, pid, prefs, NOTICE_KEY, noticeLocal, scope, personId, readings, loading, me, message, noticeBusy) }
            }
        }
        // Without a pair this listens. With one it asks for confirmation. Retry clears the pair,
        // which returns to listening, and an unparsable result goes back to the tabs with a toast.
        screen.value == "voice" -> voice.value.let { v ->
            if (v == null) ListenScreen(
                onResult = { heard ->
                    voice.value = heardPair(heard)
                    if (voice.value == null) { toast(ctx, t(R.string.voice_not_understood)); screen.value = "tabs" }
                },
                onFail = { toast(ctx, it); screen.value = "tabs" },
                onCancel = { screen.value = "tabs" },
            )
            else ConfirmValues(t(R.string.voice_confirm_title), t(R.string.reading_display, v.first, v.second), t(R.string.save),
                t(R.string.voice_retry), voiceSaving.value, onRetry = { voice.value = null },
                onCancel = { voice.value = null; screen.value = "tabs" }, onSave = {
                    voiceSaving.value = true
                    scope.launch { saveVoiceReading(pid, v.first, v.second, ctx, voiceAt, voice, screen, tab, scope, personId, readings, prefs, loading, me, message, voiceSaving) }
                })
        }
        // takePhoto is passed for retaking, and closing clears the file, bitmap and result through
        // closePhoto. Saving passes the chosen values to savePhotoReading.
        screen.value == "photo" -> PhotoScreen(photo.value, photoRead.value, photoSaving.value, takePhoto,
            { closePhoto(photoFile, photo, photoRead, screen) }) { v ->
            photoSaving.value = true
            scope.launch { savePhotoReading(pid, v, ctx, photoAt, photoFile, photo, photoRead, screen, tab, scope, personId, readings, prefs, loading, me, message, photoSaving) }
        }
        // Dictation ends after a pause (the appointment mode), as a weight is one number.
        screen.value == "weight" -> weightKg.value.let { kg ->
            if (kg == null) ListenScreen(
                onResult = { heard ->
                    weightKg.value = heard.firstNotNullOfOrNull { spokenWeight(it) }
                    if (weightKg.value == null) { toast(ctx, t(R.string.weight_not_understood)); screen.value = "tabs" }
                },
                onFail = { toast(ctx, it); screen.value = "tabs" },
                onCancel = { screen.value = "tabs" },
                appointment = true, titleRes = R.string.weight_listen_title, promptRes = R.string.weight_listen_prompt,
            )
            else ConfirmValues(t(R.string.weight_confirm), "${kgText(kg)} kg", t(R.string.save), t(R.string.voice_retry), false,
                onRetry = { weightKg.value = null }, onCancel = { weightKg.value = null; screen.value = "tabs" }, onSave = {
                    weightKg.value = null; screen.value = "tabs"; tab.value = Tab.BP.key; weightShown.value = true
                    scope.launch { onSaveWeight(pid, kg, ctx, weightAt, weightVersion) }
                })
        }
        // Talk-to-add: one dictation routed to the agenda, a BP reading, a weight, labs or cards.
        screen.value == "appt" || screen.value == "talk" -> ListenScreen(
            onResult = { heard ->
                val talk = screen.value == "talk"
                screen.value = "tabs"
                when (if (talk) talkIntent(heard.first()) else Talk.APPOINTMENT) {
                    // screen was already reset to "tabs" before this when, so only the branches
                    // that set another screen leave the tabs. The heard list reaches AgendaScreen
                    // through apptHeard, and its effect reads it there.
                    Talk.APPOINTMENT -> { apptHeard.value = heard; tab.value = Tab.AGENDA.key }
                    // When heardPair finds no pair, voice stays null and the voice screen starts
                    // listening again rather than confirming.
                    Talk.PRESSURE -> { voiceAt.longValue = System.currentTimeMillis(); voice.value = heardPair(heard); screen.value = "voice" }
                    Talk.WEIGHT -> {
                        // With a weight already set, the weight screen opens directly on its
                        // confirmation.
                        weightAt.longValue = System.currentTimeMillis(); weightKg.value = heard.firstNotNullOf { spokenWeight(it) }
                        screen.value = "weight"
                    }
                    // Lab and card requests only switch tabs. What was heard is not passed on.
                    Talk.LAB -> tab.value = Tab.LABS.key
                    Talk.CARD -> tab.value = Tab.CARDS.key
                }
            },
            onFail = { toast(ctx, it); screen.value = "tabs" },
            onCancel = { screen.value = "tabs" },
            appointment = true,
            titleRes = if (screen.value == "talk") R.string.home_talk else null,
            promptRes = if (screen.value == "talk") R.string.home_talk_sub else null,
        )
        else -> Column(Modifier.fillMaxSize()) {
            // Back on any tab but Home returns to Home. On Home this handler is disabled.
            BackHandler(tab.value != Tab.HOME.key) { tab.value = Tab.HOME.key }
            // Takes all the height above the tab bar. The header band is drawn first, so each
            // tab's content lies over it.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Header band behind each tab's title and Home's greeting.
                Box(Modifier.fillMaxWidth().height(128.dp).clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                    .background(Brush.verticalGradient(listOf(C.gradA, C.gradB))))
                when (tab.value) {
                    Tab.HOME.key -> Column(Modifier.fillMaxSize()) {
                        // Home takes the remaining height, which keeps the talk button pinned
                        // above the tab bar.
                        Box(Modifier.weight(1f)) { HomeScreen(onOpen = { tab.value = it }, onTerms = { terms = true }, refresh = refresh) }
                        TalkButton { screen.value = "talk" }
                    }
                    Tab.AGENDA.key -> AgendaScreen(personId, apptHeard) { screen.value = "appt" }
                    // The voice and weight callbacks stamp their start time before switching
                    // screens. The photo button goes straight to the camera.
                    Tab.BP.key -> BpScreen(pid, scope, personId, readings, prefs, loading, me, message, weightVersion.intValue, weightShown,
                        { voiceAt.longValue = System.currentTimeMillis(); screen.value = "voice" }, takePhoto) {
                        weightAt.longValue = System.currentTimeMillis(); screen.value = "weight"
                    }
                    Tab.HEALTH.key -> TipsScreen(pid)
                    Tab.LABS.key -> LabsScreen(pid)
                    Tab.CARDS.key -> CardsScreen()
                    Tab.DIET.key -> DietScreen(pid)
                    // Receives the reload state objects, so it can refresh readings and the
                    // account.
                    Tab.CREDIT.key -> CreditScreen(pid, scope, personId, readings, prefs, loading, me, message)
                }
            }
            TabBar(tab.value) { tab.value = it }
        }
    }
    // The notice and the reminder wait while the lock or PIN screen is up.
    val unlocked = (ctx as MainActivity).unlocked
    // Closing the dialog also clears UserNotice.latest, so the same notice does not come back when
    // the state is seeded again.
    if (unlocked) userNotice.value?.let { (title, text) ->
        AlertDialog(onDismissRequest = { userNotice.value = null; UserNotice.latest = null }, containerColor = C.surface,
            title = { Text(title, color = C.ink) }, text = { Text(text, color = C.ink) },
            confirmButton = { TextButton(onClick = { userNotice.value = null; UserNotice.latest = null }) { Text(t(R.string.close)) } })
    }
    // 80 days without a reading: asked again on each return until ok.
    var unused by remember(refresh) { mutableStateOf(Unused.due(ctx)) }
    // Shown only when signed in and unlocked. Ok records the visit with Unused.seen. Dismissing
    // only hides it until refresh changes and Unused.due is asked again. The backup button
    // downloads without closing the dialog.
    if (unused && pid != null && unlocked) AlertDialog(onDismissRequest = { unused = false }, containerColor = C.surface,
        title = { Text(t(R.string.unused_title), color = C.ink) }, text = { Text(t(R.string.unused_last), color = C.ink) },
        confirmButton = { TextButton(onClick = { unused = false; Unused.seen(ctx) }) { Text(t(R.string.unused_ok)) } },
        dismissButton = { TextButton(onClick = { scope.launch {
            // Any download error is toasted with its message, or the generic text when it has
            // none.
            try { Backup.download(ctx, pid) } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
        } }) { Text(t(R.string.unused_backup)) } })
}

/** The first plausible BP pair in what was heard. */
private fun heardPair(heard: List<String>): Pair<Int, Int>? =
    heard.firstNotNullOfOrNull { a -> SpokenNumbers.candidates(a).firstOrNull { SpokenNumbers.plausible(it) } }?.let { it[0] to it[1] }

/** A tab's scrolling column, as Home and Tips lay theirs out. */
@Composable
private fun TabColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp), content = content)

/**
 * Draws one equal-width cell for each Tab whose bar flag is set, in entries order. The current tab
 * is tinted and bold.
 */
@Composable
private fun TabBar(current: String, onOpen: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().background(C.surface).padding(vertical = 6.dp)) {
        for (tb in Tab.entries.filter { it.bar }) {
            val tint = if (tb.key == current) C.sys else C.muted
            Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onOpen(tb.key) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(painterResource(tb.icon), null, tint = tint, modifier = Modifier.size(22.dp))
                Text(t(tb.label), color = tint, fontSize = 10.5.sp, maxLines = 1,
                    fontWeight = if (tb.key == current) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * Offers two ways in: an activation code or Google sign-in. Both set busy, which disables the
 * inputs, and hand err and busy to their coroutine, which reports failures there and calls onDone
 * with the person id.
 */
@Composable
private fun SetupScreen(scope: CoroutineScope, onDone: (String) -> Unit) {
    val ctx = LocalContext.current
    val code = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        HintLogo(64.dp)
        Text(t(R.string.welcome_title), color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp))
        Text(t(R.string.setup_intro), color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))
        // Editing the code clears the previous error.
        OutlinedTextField(code.value, { code.value = it; err.value = null }, Modifier.fillMaxWidth(), enabled = !busy.value,
            singleLine = true, label = { Text(t(R.string.family_or_invite_code)) })
        err.value?.let { Text(it, color = C.alert, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) }
        Spacer(Modifier.height(8.dp))
        // Enabled only while idle and with a non-blank code.
        BigButton(t(if (busy.value) R.string.activating else R.string.activate), enabled = !busy.value && code.value.isNotBlank()) {
            busy.value = true; err.value = null
            scope.launch { registerSetupCode(onDone, code, err, busy) }
        }
        Text(t(R.string.google_intro), color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 22.dp, bottom = 4.dp))
        BigButton(t(R.string.google_sign_in), C.surface2, C.ink, enabled = !busy.value) {
            busy.value = true; err.value = null
            scope.launch { googleSetup(ctx, onDone, err, busy) }
        }
        Text(t(R.string.setup_privacy), color = C.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 18.dp))
    }
}

/** The terms: to accept after sign-in, or to read again from Home ([accepted]). */
@Composable
private fun NoticeScreen(accepted: Boolean, busy: Boolean, onClose: () -> Unit, onAccept: () -> Unit) {
    // Must be ticked before accepting is possible. It starts unticked each time the screen enters
    // composition.
    var read by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 24.dp)) {
        Text(t(R.string.disc_title), color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Light)
        Text(discBody(), color = C.ink, fontSize = 15.sp, lineHeight = 22.sp,
            modifier = Modifier.weight(1f).padding(vertical = 14.dp).verticalScroll(rememberScrollState()))
        // When re-reading, only close is offered. There is no checkbox and no accept button.
        if (accepted) BigButton(t(R.string.close), C.surface2, C.ink, onClick = onClose)
        else {
            Row(Modifier.fillMaxWidth().clickable { read = !read }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(read, { read = it })
                Text(t(R.string.disc_check), color = C.ink, fontSize = 14.sp)
            }
            BigButton(t(R.string.disc_accept), enabled = read && !busy, onClick = onAccept)
        }
    }
}

/** A screen that stops the app (closed, subscription over, Android too old); the data can still be downloaded. */
@Composable
private fun Blocked(title: String, text: String, download: String, pid: String?, scope: CoroutineScope) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        HintLogo(56.dp)
        Text(title, color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 16.dp))
        Text(text, color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp, bottom = 24.dp))
        // The download is offered only when a person id is known.
        if (pid != null) BigButton(download, icon = R.drawable.ic_download) {
            scope.launch {
                try { Backup.download(ctx, pid) } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
            }
        }
    }
}

/** Blood pressure: a new reading by voice or photo, the readings (newest first, long press deletes); or, switched
 *  ([weight]), the weight and its report. */
@Composable
private fun BpScreen(pid: String, scope: CoroutineScope, personId: MutableState<String?>, readings: SnapshotStateList<Reading>,
                     prefs: SharedPreferences, loading: MutableState<Boolean>, me: MutableState<Me?>,
                     message: MutableState<String?>, weightVersion: Int, weightShown: MutableState<Boolean>, onVoice: () -> Unit,
                     onPhoto: () -> Unit, onRecordWeight: () -> Unit) {
    val ctx = LocalContext.current
    var deleting by remember { mutableStateOf<Reading?>(null) }
    var sharing by remember { mutableStateOf(false) }
    TabColumn {
        TabHeader(t(R.string.tab_bp))
        MeasureTabs(weightShown.value) { weightShown.value = it }
        message.value?.let { Text(it, color = C.alert, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        // In weight mode the view shows only the weight and the share button, and return@TabColumn
        // skips the BP buttons and the list.
        if (weightShown.value) {
            WeightView(pid, weightVersion, onRecordWeight)
            BigButton(t(R.string.weight_report_share), C.surface2, C.ink, R.drawable.ic_share) { sharing = true }
            return@TabColumn
        }
        BigButton(t(R.string.voice_button), C.voice, icon = R.drawable.ic_mic, onClick = onVoice)
        BigButton(t(R.string.scan_short), icon = R.drawable.ic_camera, onClick = onPhoto)
        Spacer(Modifier.height(14.dp))
        when {
            // The spinner shows only while loading with an empty list. A reload over existing
            // readings keeps the list visible.
            readings.isEmpty() && loading.value ->
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(20.dp), color = C.sys)
            readings.isEmpty() -> {
                Text(t(R.string.no_readings_title), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(t(R.string.no_readings_text), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            }
            else -> ReadingList(readings) { deleting = it }
        }
    }
    // Confirming deletes in the background. deleteReading receives the reload state objects.
    deleting?.let { r ->
        Ask(null, t(R.string.delete_q), t(R.string.delete), { deleting = null }) {
            deleting = null
            scope.launch { deleteReading(pid, r, ctx, scope, personId, readings, prefs, loading, me, message) }
        }
    }
    // The chosen app is passed to shareWeightReport, which runs in the background after the
    // chooser closes.
    if (sharing) ShareChoice({ sharing = false }) { app -> sharing = false; scope.launch { shareWeightReport(ctx, pid, app) } }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ReadingList(readings: List<Reading>, onLongPress: (Reading) -> Unit) {
    // The header is upper-cased with the app's locale, not the system default.
    Text(t(R.string.all_readings).uppercase(appLocale()), color = C.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp, modifier = Modifier.padding(start = 2.dp, bottom = 8.dp))
    val box = RoundedCornerShape(18.dp)
    Column(Modifier.fillMaxWidth().clip(box).background(C.surface).border(1.dp, C.line, box)) {
        // A one-dp line separates the rows. It goes before each row except the first.
        readings.forEachIndexed { i, r ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Row(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { onLongPress(r) })
                .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the reading's day and time from takenAt, then the sis/dia pair and a label
                // for its source.
                Text(Z.dayText(Z.date(r.takenAt)) + " · " + Z.time(r.takenAt), color = C.muted, fontSize = 14.sp,
                    modifier = Modifier.weight(1f))
                Text("${r.sis}/${r.dia}", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(sourceLabel(r.source), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 10.dp))
            }
        }
    }
}
