/*
 * Shows a person's lab values as a day-by-day grid, with an import button and an import history,
 * and runs each import on the screen's coroutine scope. The first load and every pick pass the
 * reports and message states to a refresh call. A pick then calls importLab, whose step callback
 * drives the progress panel until it ends. The history is rebuilt from the locally kept tries and
 * the current reports. Long presses and delete icons only set askDay or askUpload, and the dialogs
 * opened by those states start the deletions.
 */
package ch.bridania.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.launch

/** Lab reports: import a PDF or picture, the values by day (newest first; long press a day to delete it), the import history. */
@Composable
fun LabsScreen(pid: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reports = remember { mutableStateOf(emptyList<LabReport>()) }
    val message = remember { mutableStateOf("") }
    var saved by remember { mutableStateOf("") }   // the last import's message when it saved values
    var loaded by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf<Int?>(null) }   // importing: 0 text, 1 values, 2 upload
    // Counts finished import attempts; it only keys the history below, so a try that saved nothing
    // still rebuilds it.
    var tries by remember { mutableIntStateOf(0) }
    // Key of the grid column waiting for delete confirmation; null while no dialog is open.
    var askDay by remember { mutableStateOf<Long?>(null) }
    var askUpload by remember { mutableStateOf<Upload?>(null) }

    // Runs again whenever pid changes. loaded turns true even after a failed load, so the
    // empty-state text can then show below the network message.
    LaunchedEffect(pid) {
        try { labsScreenRefresh(pid, reports, message) } catch (e: Exception) {
            message.value = t(R.string.labs_network)
            // An ApiException only shows the network message; any other exception is also sent to
            // ErrorReport.
            if (e !is ApiException) ErrorReport.report("Labs/list", e)
        }
        loaded = true
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.launch {
            // A cancelled picker gives a null uri. Nothing is imported and no import message is
            // set, but the refresh below still runs.
            val ups = if (uri == null) null else {
                step = 0
                // The finally resets step and bumps tries even if importLab throws, so the import
                // button comes back and the history recomputes.
                try { importLab(ctx, pid, uri) { step = it } } finally { step = null; tries++ }
            }
            pickerRefresh(pid, reports, message)
            // labsMessage matches saved upload ids against reports.value, so it runs after the
            // refresh. saved remembers a success text so the message line below shows it in C.dia
            // instead of C.alert.
            if (ups != null) message.value = labsMessage(ups, reports.value).also { if (ups.any { u -> u.outcome == "saved" }) saved = it }
        }
    }
    // Keyed on tries as well as reports, because a failed try changes only the locally kept
    // history and not the reports.
    val history = remember(reports.value, tries) { labHistory(ctx, reports.value) }
    val box = RoundedCornerShape(18.dp)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp)) {
        TabHeader(t(R.string.tab_labs))
        Text(t(R.string.labs_intro), color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
        // Disabled while step is set, so only one import runs at a time.
        BigButton(t(R.string.labs_import), icon = R.drawable.ic_tab_labs, enabled = step == null) {
            pick.launch(arrayOf("application/pdf", "image/*"))
        }
        step?.let { s ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(box).background(C.surface).border(1.dp, C.line, box).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = C.sys, strokeWidth = 2.5.dp)
                    Text(t(R.string.labs_progress_title), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 10.dp))
                }
                Row(Modifier.padding(top = 10.dp)) {
                    // Each label is colored by its index against the current step. With s = 1,
                    // scan is C.ink, read is C.sys and bold, and upload is C.muted.
                    listOf(R.string.labs_short_scan, R.string.labs_short_read, R.string.labs_short_upload).forEachIndexed { i, id ->
                        Text(t(id), color = if (i == s) C.sys else if (i < s) C.ink else C.muted, fontSize = 13.sp,
                            fontWeight = if (i == s) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                    }
                }
                // s indexes this list directly, so step must stay within 0..2, as importLab
                // reports it.
                Text(t(listOf(R.string.labs_step_scan, R.string.labs_step_read, R.string.labs_step_upload)[s]),
                    color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // Only a text equal to the last success message shows in C.dia; failures and network
        // errors show in C.alert.
        if (message.value.isNotEmpty()) Text(message.value, color = if (message.value == saved) C.dia else C.alert, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp))

        val table = labTable(reports.value.map { it.t to it.values }) { LabLabels.name(ctx, it) }
        if (table.rows.isEmpty()) {
            // Before the first load finishes, this area stays blank instead of claiming that there
            // are no reports.
            if (loaded) Text(t(R.string.labs_empty), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
        } else {
            // A long press on a day header only stores its key; the confirmation dialog below does
            // the deleting.
            LabGrid(table) { askDay = it }
            Text(t(R.string.labs_table_note), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        if (history.isNotEmpty()) {
            Text(t(R.string.labs_history), color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 6.dp))
            Column(Modifier.fillMaxWidth().clip(box).background(C.surface).border(1.dp, C.line, box)) {
                history.forEachIndexed { i, u ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            val title = u.date?.let { t(R.string.labs_upload_report, Z.long(it)) } ?: t(R.string.labs_upload_nodate)
                            Text(if (u.count > 0) t(R.string.labs_report_row, title, u.count) else title, color = C.ink, fontSize = 14.sp)
                            // The outcome text is looked up by reflection as
                            // R.string.labs_out_<outcome>. getField throws for an outcome with no
                            // such string, so every outcome kept in the history needs one.
                            Text(Z.whenText(u.at) + " · " + t(R.string::class.java.getField("labs_out_" + u.outcome).getInt(null)),
                                color = if (u.outcome == "saved") C.muted else C.out, fontSize = 12.sp)
                        }
                        // Only uploads tied to a saved report carry an id, so only those rows get
                        // a delete button.
                        if (u.id != null) IconButton(onClick = { askUpload = u }) {
                            Icon(painterResource(R.drawable.ic_delete), t(R.string.delete), tint = C.muted, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }

    askDay?.let { day ->
        Ask(null, t(R.string.labs_delete_q), t(R.string.labs_delete), { askDay = null }) {
            // askDay is cleared before the launch, so the dialog closes at once while the deletion
            // runs.
            askDay = null; scope.launch { deleteDayReports(reports, day, pid, message) }
        }
    }
    askUpload?.let { u ->
        Ask(null, t(R.string.delete_q), t(R.string.delete), { askUpload = null }) {
            askUpload = null; scope.launch { deleteUpload(pid, u, reports, message) }
        }
    }
}

/** The values saved, or why the first try failed. */
private fun labsMessage(ups: List<Upload>, reports: List<LabReport>): String {
    val saved = ups.filter { it.outcome == "saved" }
    // With nothing saved, the message follows the first upload's outcome. An empty list or an
    // unlisted outcome such as "failed" falls back to labs_failed. importLab has already turned
    // "future" into "date".
    if (saved.isEmpty()) return t(when (ups.firstOrNull()?.outcome) {
        "date" -> R.string.labs_fail_date
        "duplicate" -> R.string.labs_duplicate
        "conflict" -> R.string.labs_fail_conflict
        "format" -> R.string.labs_format_unsupported
        "no_results" -> R.string.labs_no_results
        "unreadable" -> R.string.labs_fail_unreadable
        "duplicate_tests" -> R.string.labs_fail_duplicate_tests
        else -> R.string.labs_failed
    })
    val n = saved.sumOf { it.count }
    // known counts only values with an analyte code in the reports just saved. For example, n = 12
    // with 9 coded gives labs_done_known(12, 9), while 12 coded gives labs_done(12).
    val known = reports.filter { r -> saved.any { it.id == r.id } }.sumOf { r -> r.values.count { it.code.isNotEmpty() } }
    return if (known == n) t(R.string.labs_done, n) else t(R.string.labs_done_known, n, known)
}

/** Row names on the left; one column per day, newest first, scrolling sideways; values out of range in C.out with ↑/↓. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LabGrid(table: LabTable, onDeleteDay: (Long) -> Unit) {
    val box = RoundedCornerShape(18.dp)
    // One height is shared by the name column and every day column, which keeps rows lined up
    // across the fixed and scrolling parts.
    val cellH = 46.dp
    Row(Modifier.fillMaxWidth().clip(box).background(C.surface).border(1.dp, C.line, box).padding(vertical = 4.dp)) {
        Column(Modifier.width(136.dp).padding(start = 12.dp)) {
            Box(Modifier.height(cellH), contentAlignment = Alignment.CenterStart) {
                Text(t(R.string.labs_test), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            for (r in table.rows) Column(Modifier.height(cellH), verticalArrangement = Arrangement.Center) {
                FitText(r.label, C.ink, 14f, FontWeight.SemiBold)
                // Unit and reference come from the first day in table.days that has this row. If
                // the unit changes between days, only that day's unit is shown.
                val c = table.days.firstNotNullOfOrNull { r.cells[it] }
                if (c != null) FitText(listOf(c.unit, c.reference).filter { it.isNotEmpty() }.joinToString(" · "), C.muted, 11f, FontWeight.Normal)
            }
        }
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            for (day in table.days) Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val d = Z.date(day)
                // combinedClickable requires an onClick, so an empty one is passed; only the long
                // press acts.
                Column(Modifier.height(cellH).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .combinedClickable(onClick = {}, onLongClick = { onDeleteDay(day) }),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(Z.short(d), color = C.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(d.year.toString(), color = C.muted, fontSize = 11.sp)
                }
                for (r in table.rows) Box(Modifier.height(cellH), contentAlignment = Alignment.Center) {
                    val c = r.cells[day]
                    // The sign of labOut picks the marker. Above zero adds ↑ and below zero adds
                    // ↓. Zero, or a missing cell, stays plain.
                    val out = if (c == null) 0 else labOut(c.value, c.reference)
                    Text(if (c == null) "–" else c.value + if (out > 0) " ↑" else if (out < 0) " ↓" else "",
                        color = if (out != 0) C.out else if (c == null) C.muted else C.ink, fontSize = 14.sp,
                        fontWeight = if (out != 0) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
