/*
 * Shows the stored diet plan, imports a new one from a picked PDF or image or from a camera photo,
 * and deletes it after confirmation. Both sources feed the local `read` helper, which starts
 * `importDiet` in a coroutine; `importDiet` reads the file, sends its layout to the server, saves
 * the result in `DietStore` and returns the message to show. The screen then reloads the plan from
 * `DietStore`, so what is shown always comes from the store. The `busy` flag disables every button
 * while an import runs.
 */
package ch.bridania.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import java.io.File
import java.time.format.TextStyle
import kotlinx.coroutines.launch

/** The diet plan: imported from a PDF or a photo, shown by day with each meal under its part of the day; delete. */
@Composable
fun DietScreen(pid: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once when the screen first composes; after that it changes only through `read`
    // (reloaded from the store) or delete (set to null).
    var diet by remember { mutableStateOf(DietStore.load(ctx)) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    // Remembered so the camera and `read` share one path across recompositions; `importDiet`
    // deletes the file after each read, so the next photo reuses the same path.
    val shot = remember { File(ctx.cacheDir, "diet-${System.currentTimeMillis()}.jpg") }
    // The file is passed as a suspend lambda rather than a `File`, so copying or opening it
    // happens inside `importDiet`'s try; a failure there becomes a message instead of a crash. The
    // plan is reloaded from the store whether or not the import succeeded.
    fun read(file: suspend () -> File) {
        busy = true; message = ""
        scope.launch { message = importDiet(ctx, pid, file); diet = DietStore.load(ctx); busy = false }
    }
    // A null uri means the picker was closed without a choice, so nothing starts.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) read { LabDocuments.copy(ctx, uri).first }
    }
    val shoot = rememberMonitorCamera(shot) { read { shot } }
    val box = RoundedCornerShape(18.dp)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp)) {
        TabHeader(t(R.string.diet_title))
        // Copied into a local val so the null check below can smart-cast; `diet` is a delegated
        // var and cannot be smart-cast.
        val plan = diet
        if (plan == null) {
            Text(t(R.string.diet_empty_title), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(t(R.string.diet_empty_text), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            BigButton(t(R.string.diet_btn_load), icon = R.drawable.ic_download, enabled = !busy) {
                pick.launch(arrayOf("application/pdf", "image/*"))
            }
            BigButton(t(R.string.diet_btn_shoot), C.surface2, C.ink, R.drawable.ic_camera, !busy, shoot)
            Text(t(R.string.diet_info), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
        if (busy) Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), color = C.sys, strokeWidth = 2.5.dp)
            Text(t(R.string.diet_reading), color = C.ink, fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp))
        }
        // Saved, the message sits on the header band, under the title.
        if (message.isNotEmpty()) Text(message, color = if (plan == null) C.alert else Color.White, fontSize = 14.sp,
            modifier = Modifier.padding(vertical = 6.dp))
        // Without a plan, the screen ends after the import controls and message; the day cards and
        // the delete button are never built.
        if (plan == null) return@Column
        val today = Z.today().dayOfWeek
        // Every key in `DAY_KEYS` gets a card, even a day the plan lacks; `firstOrNull` keeps only
        // the first entry if a day appears twice.
        for (day in DAY_KEYS.values) {
            val meals = plan.days.firstOrNull { it.day == day }?.meals.orEmpty()
            Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(box).background(C.surface).border(1.dp, C.line, box).padding(14.dp)) {
                Row {
                    Text(day.getDisplayName(TextStyle.FULL, appLocale()).replaceFirstChar { it.titlecase(appLocale()) },
                        color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    if (day == today) Text(" · " + t(R.string.diet_today), color = C.sys, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                if (meals.isEmpty()) Text(t(R.string.diet_day_empty), color = C.muted, fontSize = 13.sp)
                // A time without an hour has no part of the day: such meals come last, unlabelled.
                for (part in listOf("morning", "afternoon", "evening", null)) {
                    // A meal is shown only if `dietPart` returns one of the four values in the
                    // list above. Each meal falls under at most one part, so none is listed twice.
                    val here = meals.filter { dietPart(it.time) == part }
                    if (here.isEmpty()) continue
                    if (part != null) Text(t(mealLabel(part)).uppercase(appLocale()), color = C.muted, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.padding(top = 8.dp))
                    for (m in here) DietMealRow(m)
                }
            }
        }
        Text(t(R.string.diet_note), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
        BigButton(t(R.string.diet_delete), C.surface2, C.ink, R.drawable.ic_delete, !busy) { asking = true }
    }
    if (asking) Ask(null, t(R.string.diet_delete_ask), t(R.string.delete), { asking = false }) {
        // Clears both the store and the in-memory plan, so the screen returns to the empty state
        // with its import buttons.
        asking = false; DietStore.clear(ctx); diet = null; message = ""
    }
}

/** One meal: its time, then its name and foods; a snack is marked with a cup and muted. */
@Composable
private fun DietMealRow(m: DietMeal) {
    // Snacks get the cup icon, a muted colour and a 13sp food line instead of 14sp.
    val snack = dietSnack(m.name)
    Row(Modifier.padding(top = 4.dp)) {
        // The fixed 48dp width keeps names and foods aligned in one column across rows.
        Text(m.time, color = C.muted, fontSize = 13.sp, modifier = Modifier.width(48.dp))
        if (snack) Icon(painterResource(R.drawable.ic_cup), null, tint = C.muted, modifier = Modifier.padding(end = 6.dp).size(16.dp))
        Column {
            m.name?.let { Text(it, color = C.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Text(m.foods.joinToString(", "), color = if (snack) C.muted else C.ink, fontSize = if (snack) 13.sp else 14.sp)
        }
    }
}

/** Reads a plan document: its lines → [dietLayout] (personal lines left out) → the server's read → [DietStore];
 *  the document's copy is deleted. Returns what to tell the person. */
internal suspend fun importDiet(ctx: Context, pid: String, open: suspend () -> File): String {
    // Declared outside the try so `finally` can delete the copy even when reading fails after
    // `open()`. It stays null if `open()` itself throws, and then there is nothing to delete.
    var file: File? = null
    // Kept outside the try so the `ApiException` handler can look for the "[EDGE]" marker in it.
    var layout = ""
    return try {
        val (text, dropped) = dietLayout(LabDocuments.lines(ctx, open().also { file = it }))
        layout = text
        // Nothing readable means the server is not called; the early return still runs `finally`,
        // so the file is deleted.
        if (layout.isEmpty()) return t(R.string.diet_not_saved) + " " + t(R.string.diet_why_unreadable)
        // The store is written only when the server read succeeds; if it throws, the old plan
        // stays saved.
        DietStore.save(ctx, Repo.dietRead(pid, layout))
        // For example, with dropped = 3 the message is the saved text plus a second line built
        // from `diet_dropped` with 3.
        if (dropped > 0) t(R.string.diet_saved) + "\n" + t(R.string.diet_dropped, dropped) else t(R.string.diet_saved)
    } catch (e: ApiException) {
        // A page that reads as no plan may just be cut off at the picture's edge.
        if (e.code != "not_diet") errorText(e.code)
        else t(R.string.diet_not_diet) + " " + t(if ("[EDGE]" in layout) R.string.diet_why_cut else R.string.diet_why_not)
    } catch (e: Exception) {
        // An exception whose message starts with "document_" is shown as an unreadable document
        // and not reported; any other exception is sent to `ErrorReport`.
        if (e.message?.startsWith("document_") == true) t(R.string.diet_not_saved) + " " + t(R.string.diet_why_unreadable)
        else t(R.string.diet_not_saved).also { ErrorReport.report("Diet/read", e) }
    } finally { file?.delete() }
}
