/*
 * Builds the weight screen and a reusable two-tab switch in Compose. WeightView loads a person's
 * readings into state and treats the list's last element as the latest. It shows a chart only when
 * there are at least two readings, and a newest-first history whose rows open a delete dialog on
 * long-press. WeightLine overlays the first and last weights on a canvas that drawWeightLine
 * fills, mapping times and kilograms to pixels through xOf and yOf. Deleting runs on a coroutine
 * that reloads the list afterwards, and a network failure raises a toast through
 * toastIfNetworkError. MeasureTabs maps a boolean onto SwitchTabs' index.
 */
package ch.bridania.app

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Weight as "100.5" (or "100") — no trailing `.0`. */
fun kgText(kg: Double): String =
    if (Math.round(kg * 10) % 10 == 0L) "%.0f".format(appLocale(), kg) else "%.1f".format(appLocale(), kg)

/**
 * A person's weight: the latest reading and when it was taken, a Record button,
 * a trend chart and the full history (long-press a row to delete it).
 *
 * Reloads when [personId] or [reloadKey] changes.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WeightView(personId: String?, reloadKey: Int, onRecord: () -> Unit) {
    // Captured during composition so the delete coroutine, which runs outside composition, can
    // still raise a toast.
    val context = LocalContext.current
    // Scope is bound to this composition, so a pending delete-and-reload is cancelled if
    // WeightView leaves the screen.
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet, which is kept apart from an empty list so the "no
    // readings" text only appears after a successful load.
    var allWeights by remember { mutableStateOf<List<WeightReading>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // The reading awaiting confirmation; while it is non-null the delete dialog is shown.
    var deleting by remember { mutableStateOf<WeightReading?>(null) }

    // Keyed on both values: a new personId or a bumped reloadKey cancels the running load and
    // starts a fresh one.
    LaunchedEffect(personId, reloadKey) {
        // Errors leave the previous values in place; the message is a hint, not an alert.
        try {
            // With no person nothing is fetched and the current state is left untouched.
            if (personId != null) {
                allWeights = WeightRepo.list(personId)
                // A successful load clears any earlier failure message.
                loadFailed = false
            }
        } catch (e: Exception) {
            loadFailed = true
            // ApiException failures only set the flag; any other exception is also reported under
            // this tag.
            if (e !is ApiException) ErrorReport.report("Weight/list", e)
        }
    }

    // Empty while still loading or after a first load that failed, so every section below hides
    // itself.
    val points = allWeights.orEmpty()
    // Relies on the repository's order: the last element is shown as the current weight, the first
    // as the chart's start.
    val latest = points.lastOrNull()

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (latest != null) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    kgText(latest.kg), color = C.ink,
                    fontSize = 44.sp, fontWeight = FontWeight.Light,
                )
                Text(
                    "kg", color = C.ink, fontSize = 18.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                )
            }
            Text(
                Z.whenText(latest.takenAt),
                color = C.muted, fontSize = 13.sp,
            )
        } else if (allWeights != null) {
            // Only reached once a load has returned an empty list, since allWeights is then
            // non-null while latest is null.
            Text(
                t(R.string.weight_none), color = C.muted, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        }
        // Shown together with any previously loaded data, which a failed load does not clear.
        if (loadFailed) {
            Text(t(R.string.labs_network), color = C.muted, fontSize = 13.sp)
        }
    }

    Spacer(Modifier.height(14.dp))
    BigButton(
        t(R.string.weight_record), C.voice, icon = R.drawable.ic_mic, onClick = onRecord,
    )

    // A line needs two readings; the min/max margin in drawWeightLine also keeps a flat series
    // drawable.
    if (points.size >= 2) {
        val box = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth()
                .clip(box).background(C.surface)
                .border(1.dp, C.line, box)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header names the date of the oldest reading, the first element.
            Text(
                t(R.string.weight_since, Z.short(Z.date(points.first().takenAt))),
                color = C.muted, fontSize = 12.5.sp,
            )
            WeightLine(
                points = points,
                modifier = Modifier.fillMaxWidth().height(130.dp).padding(top = 8.dp),
            )
            // The oldest date takes all spare width via weight(1f), which pushes the newest date
            // to the right edge under the chart's end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    Z.short(Z.date(points.first().takenAt)),
                    color = C.muted, fontSize = 11.sp, modifier = Modifier.weight(1f),
                )
                Text(
                    Z.short(Z.date(points.last().takenAt)),
                    color = C.muted, fontSize = 11.sp,
                )
            }
        }
    }

    if (points.isNotEmpty()) {
        Text(
            t(R.string.weight_all), color = C.muted, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 2.dp, top = 16.dp, bottom = 6.dp),
        )
        val box = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier.fillMaxWidth().clip(box)
                .background(C.surface).border(1.dp, C.line, box),
        ) {
            // asReversed lists newest first, and a divider goes before every row except the top
            // one.
            points.asReversed().forEachIndexed { i, w ->
                if (i > 0) Box(
                    Modifier.fillMaxWidth().height(1.dp).background(C.line)
                )
                // combinedClickable requires an onClick, left empty; a long-press only marks the
                // row's reading for the confirm dialog.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .combinedClickable(onClick = {}, onLongClick = { deleting = w })
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        Z.dayText(Z.date(w.takenAt)),
                        color = C.muted, fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${kgText(w.kg)} kg", color = C.ink,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Text(
            t(R.string.weight_hold_hint),
            color = C.muted, fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        )
    }

    // The reading is captured as w so the dialog text and the delete call keep it even after
    // deleting is reset.
    deleting?.let { w ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            containerColor = C.surface,
            text = {
                Text(
                    t(
                        R.string.weight_delete_ask,
                        kgText(w.kg),
                        Z.dayText(Z.date(w.takenAt)),
                    ),
                    color = C.ink,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    if (personId != null) {
                        // deleting is cleared before launching, so the dialog closes at once while
                        // the delete and the reload run in the background.
                        scope.launch {
                            try {
                                WeightRepo.delete(personId, w.id)
                                // Reloads the full list instead of removing the row locally, so
                                // the view shows what the server holds after the delete.
                                allWeights = WeightRepo.list(personId)
                                loadFailed = false
                            } catch (e: Exception) {
                                loadFailed = true
                                if (e !is ApiException) {
                                    ErrorReport.report("Weight/delete", e)
                                }
                                // On top of the inline failure message, a network failure also
                                // raises a toast.
                                context.toastIfNetworkError(e)
                            }
                        }
                    }
                }) { Text(t(R.string.delete), color = C.dia) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(t(R.string.cancel)) }
            },
        )
    }
}

/** Area + line chart of the readings, with the first and last weight in the top corners. */
@Composable
private fun WeightLine(points: List<WeightReading>, modifier: Modifier) {
    // Captured once here and passed in, so the canvas lambda and the corner labels use plain
    // values.
    val dia = C.dia
    val ink = C.ink
    Box(modifier = modifier) {
        // The canvas fills the box; its 18 dp inset keeps the line and dots clear of the corner
        // labels and the edges.
        Canvas(modifier = Modifier.fillMaxSize()) { drawWeightLine(points, dia) }
        Text(kgText(points.first().kg), color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.TopStart))
        Text(kgText(points.last().kg), color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** x position for a reading between the first and last time; centered when they are equal. */
private fun DrawScope.xOf(first: Float, last: Float, pad: Float, reading: WeightReading): Float =
    if (last == first) size.width / 2f
    else (reading.takenAt - first) / (last - first) * (size.width - 2 * pad) + pad

/** y position in the min/max-padded weight range. */
private fun DrawScope.yOf(pad: Float, maxKg: Float, minKg: Float, reading: WeightReading): Float =
    pad + (maxKg - reading.kg.toFloat()) / (maxKg - minKg) * (size.height - 2 * pad)

/**
 * Needs at least one reading, since first(), minOf and maxOf throw on an empty list; WeightView
 * only calls it with two or more.
 */
private fun DrawScope.drawWeightLine(points: List<WeightReading>, dia: Color) {
    val first = points.first().takenAt.toFloat()
    val last = points.last().takenAt.toFloat()
    // The half-kilogram margin on each side keeps maxKg - minKg above zero even when all readings
    // are equal. Example: readings of 80 and 82 give a range of 79.5 to 82.5, so 80 lands 2.5/3 of
    // the inner height below the top pad.
    val minKg = points.minOf { it.kg }.toFloat() - 0.5f
    val maxKg = points.maxOf { it.kg }.toFloat() + 0.5f
    // The same inset is used horizontally in xOf and vertically in yOf.
    val pad = 18.dp.toPx()
    val line = Path()
    // Points are joined in list order, so a list out of time order would draw a line doubling back
    // on itself.
    points.forEachIndexed { i, w ->
        val x = xOf(first, last, pad, w)
        val y = yOf(pad, maxKg, minKg, w)
        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
    }
    // The area reuses the line and then drops to the canvas bottom under the last point, runs back
    // under the first point, and closes, so the fill reaches the bottom edge instead of stopping
    // at the pad.
    val area = Path().apply {
        addPath(line)
        lineTo(xOf(first, last, pad, points.last()), size.height)
        lineTo(xOf(first, last, pad, points.first()), size.height)
        close()
    }
    // The fill fades from 28 % opacity at the top of the area to fully transparent at the bottom.
    drawPath(
        path = area,
        brush = Brush.verticalGradient(
            colors = listOf(dia.copy(alpha = 0.28f), dia.copy(alpha = 0f)),
        ),
    )
    // The stroke is drawn after the fill so it stays on top; round joins smooth the sharp turns.
    drawPath(
        path = line, color = dia,
        style = Stroke(width = 2.5.dp.toPx(), join = StrokeJoin.Round),
    )
    // A dot marks each reading at the same coordinates as its line vertex.
    points.forEach { w ->
        drawCircle(
            color = dia, radius = 2.6.dp.toPx(),
            center = Offset(xOf(first, last, pad, w), yOf(pad, maxKg, minKg, w)),
        )
    }
}

/** Blood pressure ↔ weight switcher. */
@Composable
fun MeasureTabs(isWeight: Boolean, onChange: (Boolean) -> Unit) {
    // Index 1 is weight, so the label and color lists must stay in that order to match the boolean
    // mapping.
    SwitchTabs(
        labels = listOf(t(R.string.measure_bp), t(R.string.measure_weight)),
        colors = listOf(C.sys, C.dia),
        selectedIndex = if (isWeight) 1 else 0,
        onChange = { i -> onChange(i == 1) },
    )
}

/** A contained switch: one track with a gradient thumb that springs between
 *  equal-width tabs. The thumb takes the selected tab's color, animated over
 *  0.26 s; the active label turns white and bold. Each tab is one hit target. */
@Composable
fun SwitchTabs(
    labels: List<String>,
    colors: List<Color>,
    selectedIndex: Int,
    onChange: (Int) -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .height(46.dp)
            .clip(shape)
            .background(C.surface2)
            .border(1.dp, C.line, shape)
            .padding(4.dp),
    ) {
        // maxWidth is measured inside the 4 dp inner padding. Example: 300 dp with two labels
        // gives 150 dp tabs, and the thumb sits at 0 or 150 dp.
        val tabWidth = maxWidth / labels.size
        // Springy glide between the equal-width tabs.
        val thumbOffset by animateDpAsState(
            targetValue = tabWidth * selectedIndex,
            animationSpec = spring(dampingRatio = 0.72f, stiffness = 400f),
            label = "thumb",
        )
        // colors must have an entry for every selectable index, because it is read at
        // selectedIndex.
        val tint by animateColorAsState(
            targetValue = colors[selectedIndex],
            animationSpec = tween(durationMillis = 260),
            label = "tint",
        )
        // Gradient thumb with a shadow.
        val thumbShape = RoundedCornerShape(11.dp)
        // Drawn before the Row so the labels render on top of the thumb.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .width(tabWidth)
                .fillMaxHeight()
                .shadow(elevation = 6.dp, shape = thumbShape)
                .clip(thumbShape)
                .background(Brush.horizontalGradient(listOf(tint, tint.copy(alpha = 0.82f)))),
        )
        // Equal weight(1f) cells give the same width as tabWidth, so each hit target lines up with
        // the thumb's position.
        Row(modifier = Modifier.fillMaxSize()) {
            labels.forEachIndexed { i, label ->
                val active = i == selectedIndex
                // Each label animates its own color, so both the old and the new tab fade at once
                // when the selection changes.
                val ink by animateColorAsState(
                    targetValue = if (active) Color.White else C.muted,
                    animationSpec = tween(durationMillis = 200),
                    label = "ink",
                )
                // Tapping the already selected tab does nothing, so onChange only fires on a real
                // change.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(11.dp))
                        .clickable { if (!active) onChange(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label, color = ink, fontSize = 14.5.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A server call that failed for want of a network shows the network error; other failures are left to the caller. */
fun Context.toastIfNetworkError(e: Exception) {
    // Only an ApiException whose code is "network" produces the toast; every other exception
    // passes silently.
    if ((e as? ApiException)?.code == "network") toast(t(R.string.err_network))
}
