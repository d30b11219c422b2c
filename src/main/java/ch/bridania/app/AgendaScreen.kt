/*
 * Runs the Agenda tab. It keeps the appointments from AgendaStore on screen, turns a dictation
 * handed in through heard into a server proposal with AgendaRepo.parse, and saves it only after
 * the person confirms it. Every local change goes through changed(), which saves, reads the store
 * back and starts syncAgenda. The server copy switch never flips directly: it opens a dialog, and
 * only a successful server call updates the stored flag and the screen. The delete and switch
 * dialogs are drawn after the main column, so they sit on top of it.
 */
package ch.bridania.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The agenda: upcoming appointments (long press deletes), dictating a new one ([onDictate]; what was
 *  heard comes back in [heard] to be read by the server and confirmed), and the server copy switch. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AgendaScreen(personId: MutableState<String?>, heard: MutableState<List<String>?>, onDictate: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once when the screen enters composition. Later it is only replaced by reading the
    // store back in changed(), so the list on screen is what AgendaStore.load returns and not the
    // list that was passed to save.
    var appts by remember { mutableStateOf(AgendaStore.load(ctx)) }
    // Mirrors AgendaStore.webOn. It changes only after the server call in the switch dialog
    // succeeds, so a failed call leaves the switch where it was.
    var web by remember { mutableStateOf(AgendaStore.webOn(ctx)) }
    var reading by remember { mutableStateOf(false) }
    // The server's reading of the dictation. While it is non-null, and no reading is running, the
    // confirmation card replaces the record button.
    var proposal by remember { mutableStateOf<JSONObject?>(null) }
    // The appointment waiting for its delete confirmation. A null value hides the dialog.
    var deleting by remember { mutableStateOf<Appt?>(null) }
    // A null value means no dialog is open. True or false is the state the person asked to switch
    // to, not the current one.
    var askWeb by remember { mutableStateOf<Boolean?>(null) }
    // Saves the list, then reloads it. The sync runs in the screen's scope, so it outlives the
    // click handler that called it.
    fun changed(list: List<Appt>) {
        AgendaStore.save(ctx, list); appts = AgendaStore.load(ctx)
        scope.launch { syncAgenda(ctx, personId) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition, and it syncs only
    // when the store reports unsynced changes.
    LaunchedEffect(Unit) { if (AgendaStore.dirty(ctx)) syncAgenda(ctx, personId) }
    // Taken once; read in the screen's scope, so clearing [heard] does not cancel the reading.
    LaunchedEffect(heard.value) {
        // Clearing heard at the next line restarts this effect with null, and that run returns
        // here. The first heard string is the main text and the rest go to parse as alternatives.
        val h = heard.value ?: return@LaunchedEffect
        heard.value = null; reading = true
        scope.launch {
            // A network ApiException shows its own message and any other ApiException shows "not
            // understood". Other exceptions are also reported. In every case, finally clears
            // reading so the spinner goes away.
            try { proposal = AgendaRepo.parse(personId.value, h.first(), h.drop(1)) }
            catch (e: ApiException) { toast(ctx, if (e.code == "network") e.message!! else t(R.string.agenda_not_understood)) }
            catch (e: Exception) { ErrorReport.report("Agenda/parse", e); toast(ctx, t(R.string.agenda_ai_failed)) }
            finally { reading = false }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp)) {
        TabHeader(t(R.string.agenda_title))
        val box = RoundedCornerShape(18.dp)
        val p = proposal
        // A running reading wins over a pending proposal. With neither, the record button and the
        // personal-data note show.
        when {
            reading -> Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), color = C.sys)
                Text(t(R.string.agenda_reading), color = C.ink, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
            }
            p != null -> Column(Modifier.fillMaxWidth().clip(box).background(C.surface).border(1.dp, C.line, box).padding(16.dp)) {
                // The day is parsed as an ISO date. When optStr yields null, day stays null, the
                // missing-date line shows and saving is disabled.
                val day = p.optStr("day")?.let { LocalDate.parse(it) }
                val time = p.optStr("time")
                Text(t(R.string.agenda_check), color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(t(R.string.agenda_what), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                Text(p.optString("what"), color = C.ink, fontSize = 16.sp)
                Text(t(R.string.agenda_when), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                if (day != null) Text(Z.long(day) + (time?.let { " · $it" } ?: ""), color = C.ink, fontSize = 16.sp)
                if (day == null) Text(t(R.string.agenda_missing_date), color = C.alert, fontSize = 15.sp)
                // A missing time only warns. The appointment can still be saved without one.
                if (time == null) Text(t(R.string.agenda_missing_time), color = C.alert, fontSize = 15.sp)
                // Enabled only when day is non-null, which is what makes day!! below hold.
                BigButton(t(R.string.agenda_save), enabled = day != null) {
                    proposal = null
                    // Appends a new appointment with a random UUID id, the proposal's "what" as
                    // title and its optional "label". The proposal is cleared first, so the card
                    // closes before the save.
                    changed(appts + Appt(UUID.randomUUID().toString(), day!!, time, p.optString("what"), p.optStr("label")))
                    toast(ctx, t(R.string.agenda_saved))
                }
                // Drops the proposal and dictates again. The new result comes back through heard,
                // and this screen reads it the same way.
                BigButton(t(R.string.agenda_say_again), C.surface2, C.ink, R.drawable.ic_mic) { proposal = null; onDictate() }
                BigButton(t(R.string.cancel), C.surface2, C.ink) { proposal = null }
            }
            else -> {
                BigButton(t(R.string.agenda_record), C.voice, icon = R.drawable.ic_mic, onClick = onDictate)
                Text(t(R.string.agenda_no_personal), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
            }
        }
        if (appts.isEmpty()) {
            Text(t(R.string.agenda_none_title), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(t(R.string.agenda_none_text), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        } else {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(box).background(C.surface).border(1.dp, C.line, box)) {
                // Rows take no action on a tap. A long press only marks the row, and the dialog
                // below does the deleting.
                appts.forEachIndexed { i, a ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                    Column(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { deleting = a })
                        .padding(horizontal = 14.dp, vertical = 10.dp)) {
                        Text(a.title, color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(Z.dayText(a.day) + (a.time?.let { " · $it" } ?: ""), color = C.muted, fontSize = 14.sp)
                    }
                }
            }
            Text(t(R.string.agenda_hold_hint), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 6.dp))
        }
        // Tapping the row asks for the opposite of the current state, and the Switch passes on the
        // value it was moved to. Both only open the confirmation dialog.
        Row(Modifier.fillMaxWidth().padding(top = 18.dp).clickable { askWeb = !web }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t(R.string.agenda_web_switch), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(t(if (web) R.string.agenda_web_on_sub else R.string.agenda_web_off_sub), color = C.muted, fontSize = 13.sp)
            }
            Switch(web, { askWeb = it })
        }
    }

    // Confirming removes the first appointment equal to a from the list, then saves and syncs
    // through changed().
    deleting?.let { a ->
        Ask(null, t(R.string.agenda_delete_one), t(R.string.delete), { deleting = null }) {
            deleting = null; changed(appts - a); toast(ctx, t(R.string.agenda_deleted))
        }
    }
    // The dialog text is also passed to AgendaRepo.put when switching on. Switching off deletes
    // every server copy with deleteAll.
    askWeb?.let { on ->
        val text = t(if (on) R.string.agenda_web_on_text else R.string.agenda_web_off_text)
        Ask(t(if (on) R.string.agenda_web_on_title else R.string.agenda_web_off_title), text,
            t(if (on) R.string.agenda_web_on_yes else R.string.agenda_web_off_yes), { askWeb = null }) {
            askWeb = null
            scope.launch {
                try {
                    // Uploads what the store holds now rather than the appts state. The flag and
                    // web change only if this call did not throw.
                    if (on) AgendaRepo.put(personId.value, AgendaStore.load(ctx), text) else AgendaRepo.deleteAll(personId.value)
                    AgendaStore.setWebOn(ctx, on); web = on
                    toast(ctx, t(if (on) R.string.agenda_web_on_done else R.string.agenda_web_off_done))
                } catch (e: ApiException) { toast(ctx, e.message!!) }
                catch (e: Exception) { ErrorReport.report("Agenda/web", e); toast(ctx, t(R.string.err_generic)) }
            }
        }
    }
}

/** The talk-to-add button: one dictation that the app routes to an appointment, a reading, a weight, labs or a card. */
@Composable
fun TalkButton(onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp).clip(shape).background(C.surface)
        .border(1.dp, C.line, shape).clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(C.voice), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_mic), null, tint = Color.White, modifier = Modifier.size(24.dp))
        }
        Column(Modifier.padding(start = 12.dp)) {
            FitText(t(R.string.home_talk), C.ink, 16f, FontWeight.SemiBold)
            FitText(t(R.string.home_talk_sub), C.muted, 12.5f, FontWeight.Normal)
        }
    }
}
