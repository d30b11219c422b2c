/*
 * Builds the settings tab. At the top are nudges for the phone lock or biometrics and for any
 * permissions that are off; below come account, theme, notifications, PC link, data backup,
 * feedback and the owner code. Permission status and the biometric nudge are checked again on
 * every resume. Actions that reach the server or change the account run in the passed scope and
 * get the shared states they work on. The ask state chooses which single confirmation dialog, or
 * the inline feedback form, is open.
 */
package ch.bridania.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The permissions App asks for at sign-up, each with its label. */
internal fun askedPermissions() = listOfNotNull(
    R.string.perm_mic to Manifest.permission.RECORD_AUDIO,
    if (Build.VERSION.SDK_INT >= 33) R.string.perm_notif to Manifest.permission.POST_NOTIFICATIONS else null,
    if (Build.VERSION.SDK_INT >= 29) R.string.perm_steps to Manifest.permission.ACTIVITY_RECOGNITION else null,
)

/** The labels of those that are off. */
private fun permsOff(ctx: Context): List<Int> =
    askedPermissions().filter { ContextCompat.checkSelfPermission(ctx, it.second) != PackageManager.PERMISSION_GRANTED }.map { it.first }

/** The Credit tab: account, appearance and phone settings, PC link, data backup, feedback, owner code. */
@Composable
fun CreditScreen(pid: String, scope: CoroutineScope, personId: MutableState<String?>, readings: SnapshotStateList<Reading>,
                 prefs: SharedPreferences, loading: MutableState<Boolean>, me: MutableState<Me?>, message: MutableState<String?>) {
    val ctx = LocalContext.current
    // m is null until the account is loaded. In that case the Google line shows "not linked" and
    // no link banner appears.
    val m = me.value
    var ask by remember { mutableStateOf<String?>(null) }   // what is open: the "out" or "delete" question, the "feedback" form
    // This holds null or the kind of nudge to show. "lock" picks the lock text, and any other kind
    // the enrolment text.
    var bio by remember { mutableStateOf(BioNudge.what(ctx)) }
    // These are the labels of the asked permissions that are not granted, computed on first
    // composition and again on each resume.
    var off by remember { mutableStateOf(permsOff(ctx)) }
    // Guards the backup download against running twice at once.
    var backup by remember { mutableStateOf(false) }
    // The owner-code state is kept as state objects so it can be passed to submitCreditCode.
    val code = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Permissions and the lock can change in the phone settings: checked again on each return.
    val owner = LocalLifecycleOwner.current
    // The observer is added once per lifecycle owner. Its ON_RESUME handler is what picks up
    // changes the user made in the phone settings.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { off = permsOff(ctx); bio = BioNudge.what(ctx) }
        }
        owner.lifecycle.addObserver(observer)
        PermissionsNudgeDisposable(owner.lifecycle, observer)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp)) {
        TabHeader(t(R.string.tab_credit))
        // "Later" calls BioNudge.later and hides the nudge for now. It can return on resume if
        // BioNudge.what gives a kind again.
        bio?.let { kind ->
            Nudge(t(R.string.bio_title), t(if (kind == "lock") R.string.bio_text_lock else R.string.bio_text_enroll),
                t(R.string.bio_yes), { BioNudge.open(ctx, kind) }) { BioNudge.later(ctx); bio = null }
        }
        // The missing permissions are joined with commas, followed by the note. This nudge has no
        // "later" button. It opens the app's settings, and the resume observer recounts on return.
        if (off.isNotEmpty()) Nudge(t(R.string.perm_off_title), off.joinToString { t(it) } + " · " + t(R.string.perm_off_note),
            t(R.string.perm_off_enable), { PhoneSettings.app(ctx) })

        Section(t(R.string.account_short))
        // A linked account shows its email, or an empty string when the email is null.
        Item(R.drawable.ic_person, t(R.string.account_google),
            if (m?.hasGoogle == true) t(R.string.account_linked, m.email ?: "") else t(R.string.account_not_linked))
        // The link offer appears only when Google sign-in is on and this account has not yet
        // linked it.
        if (m != null && m.googleOn && !m.hasGoogle) {
            Text(t(R.string.google_banner), color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            BigButton(t(R.string.google_link), C.surface2, C.ink) {
                scope.launch { onLinkGoogle(ctx, pid, prefs, personId, scope, readings, loading, me, message) }
            }
        }
        Item(R.drawable.ic_logout, t(R.string.sign_out)) { ask = "out" }
        Item(R.drawable.ic_priv_delete, t(R.string.account_delete), t(R.string.account_delete_sub)) { ask = "delete" }

        Section(t(R.string.section_theme))
        SwitchTabs(listOf(t(R.string.theme_light), t(R.string.theme_dark)), listOf(C.out, C.voice), if (C.light) 0 else 1) {
            ThemeChoice.set(ctx, if (it == 0) "light" else "dark")
        }
        Item(R.drawable.ic_notify, t(R.string.perm_notif), t(R.string.notif_user_hint)) { PhoneSettings.notifications(ctx) }

        Section(t(R.string.about_k_web))
        PcRow(onPc = { PcLink.share(ctx) }, onQr = {
            val asked = (ctx as MainActivity).confirmOwner(R.string.pc_prompt_title) {
                PcLink.scan(ctx) { c -> scope.launch { onClaimPcLink(pid, c, ctx) } }
            }
            if (!asked) toast(ctx, t(R.string.pc_need_lock))
        })
        Item(R.drawable.ic_pc, t(R.string.my_dash), t(R.string.my_dash_sub)) { scope.launch { openWebDashboard(pid, "", ctx) } }

        Section(t(R.string.data_section))
        // While backup is true the title reads "making", and taps are ignored. finally clears the
        // flag on success and on error alike. An error without a message falls back to the generic
        // text.
        Item(R.drawable.ic_download, t(if (backup) R.string.backup_making else R.string.data_download), t(R.string.data_download_sub)) {
            if (!backup) {
                backup = true
                scope.launch {
                    try { Backup.download(ctx, pid) } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
                    finally { backup = false }
                }
            }
        }
        Item(R.drawable.ic_feedback, t(R.string.feedback_title), t(R.string.feedback_sub)) { ask = "feedback" }
        // The form opens inline under its line rather than as a dialog. Sending calls
        // Repo.feedback, and closing resets ask.
        if (ask == "feedback") Feedback(scope, { Repo.feedback(pid, it) }) { ask = null }

        // The owner section appears only when the account has an owner claim.
        if (m?.ownerClaim == true) {
            Section(t(R.string.section_owner))
            Text(t(R.string.owner_claim_text), color = C.muted, fontSize = 13.sp)
            // Typing clears the last error, so an old problem text does not stay under new input.
            OutlinedTextField(code.value, { code.value = it; problem.value = null }, Modifier.fillMaxWidth(), enabled = !busy.value,
                singleLine = true, label = { Text(t(R.string.owner_claim_title)) })
            problem.value?.let { Text(it, color = C.alert, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            // busy is set before the coroutine starts, disabling both the field and the button.
            BigButton(t(R.string.owner_claim_go), enabled = !busy.value && code.value.isNotBlank()) {
                busy.value = true
                scope.launch {
                    submitCreditCode({ Repo.ownerClaim(pid, it) }, code, problem, busy)
                    // A problem still null after submitCreditCode is taken as success: a toast is
                    // shown and the account is reloaded.
                    if (problem.value == null) {
                        toast(ctx, t(R.string.owner_claim_ok))
                        reload(scope, personId, readings, ctx, prefs, loading, me, message)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // "feedback" has no branch here because its form is drawn inline above. null shows nothing.
    when (ask) {
        "out" -> Ask(t(R.string.sign_out_q), t(R.string.sign_out_t), t(R.string.sign_out), { ask = null }) {
            ask = null
            // ask is cleared before the sign-out is launched, so the dialog closes at once.
            scope.launch { signOutAccount(pid, prefs, readings, ctx, me, personId) }
        }
        "delete" -> Ask(t(R.string.account_delete_q1), t(R.string.account_delete_t1) + "\n\n" + t(R.string.account_delete_t2),
            t(R.string.account_delete_confirm), { ask = null }) {
            ask = null
            // The trailing Unit makes go return Unit rather than the Job, so the same lambda can
            // be called directly or handed to confirmOwner.
            val go = { scope.launch { deleteAccountAndReset(pid, ctx, prefs, readings, me, personId) }; Unit }
            // Without a phone lock or app PIN there is no one to confirm: the delete goes ahead.
            if (!(ctx as MainActivity).confirmOwner(R.string.account_delete_owner, go)) go()
        }
    }
}

/** The feedback form, open under its line until sent or cancelled. */
@Composable
private fun Feedback(scope: CoroutineScope, onSend: suspend (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val box = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(box).background(C.surface).border(1.dp, C.line, box).padding(14.dp)) {
        Text(t(R.string.feedback_no_contact), color = C.muted, fontSize = 13.sp)
        OutlinedTextField(text.value, { text.value = it; error.value = null }, Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !sending.value, minLines = 4, label = { Text(t(R.string.feedback_hint)) })
        // An error replaces the character count and turns the line alert-coloured. The next edit
        // brings the count back.
        Text(error.value ?: t(R.string.feedback_length, text.value.length), color = if (error.value != null) C.alert else C.muted,
            fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text(t(R.string.cancel), color = C.muted) }
            // Send stays disabled while sending or while the text is blank. sending is set before
            // the coroutine starts, which also locks the field.
            TextButton(enabled = !sending.value && text.value.isNotBlank(), onClick = {
                sending.value = true
                scope.launch { sendFeedback(onSend, ctx, onClose, text, error, sending) }
            }) { Text(t(R.string.feedback_send), fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun Section(title: String) = Text(title.uppercase(appLocale()), color = C.muted, fontSize = 11.5.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp, modifier = Modifier.padding(start = 2.dp, top = 16.dp, bottom = 6.dp))

/** One settings line: icon, title and an optional second line; tappable when [onClick] is given. */
@Composable
private fun Item(icon: Int, title: String, sub: String? = null, onClick: (() -> Unit)? = null) {
    val box = RoundedCornerShape(16.dp)
    // Only lines given an onClick take taps. The others stay plain display rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(box).background(C.surface).border(1.dp, C.line, box)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), null, Modifier.size(22.dp), tint = C.sys)
        Column(Modifier.padding(start = 12.dp)) {
            FitText(title, C.ink, 15f, FontWeight.SemiBold)
            sub?.let { Text(it, color = C.muted, fontSize = 13.sp) }
        }
    }
}

/** A prompt card with its action and, when it can be postponed, "later". */
@Composable
private fun Nudge(title: String, text: String, action: String, onAction: () -> Unit, onLater: (() -> Unit)? = null) {
    val box = RoundedCornerShape(18.dp)
    // The nudge stands out through a half-transparent alert border on the second surface colour.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(box).background(C.surface2).border(1.dp, C.alert.copy(alpha = 0.5f), box)
        .padding(14.dp)) {
        Text(title, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The "later" button appears only for nudges that pass onLater.
            onLater?.let { TextButton(onClick = it) { Text(t(R.string.bio_later), color = C.muted) } }
            TextButton(onClick = onAction) { Text(action, color = C.sys, fontWeight = FontWeight.SemiBold) }
        }
    }
}
