/*
 * Builds the Health tab's news favourites, the in-app news reader and the steps card with its
 * shareable report. `openNews` decides whether an item opens in `NewsReader` or outside the app,
 * by setting the caller's reader state or calling `openNewsPage`. `NewsReader` hosts a WebView
 * whose client is given the reader's state flags, so the page's outcome drives the warnings and
 * the back behaviour. `StepsCard` reads the week's steps from `Steps` again after each resume or
 * permission change. Its share choice runs `shareStepsReport`, which builds a PDF from `StepsLog`
 * and passes it to `sharePdf`.
 */
package ch.bridania.app

import android.Manifest
import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The Health tab's parts beside the news list: favourites, the in-app reader, the steps card.

/** Opens [n] in the in-app reader when its source and page allow framing, else outside the app. */
internal suspend fun openNews(ctx: Context, n: NewsItem, s: NewsSource, reader: MutableState<Pair<NewsItem, NewsSource>?>) {
    // The framing check runs on the IO dispatcher, and only when the source allows framing, since
    // `&&` skips it otherwise. Setting `reader` is what makes the caller show `NewsReader`.
    if (s.frame && withContext(Dispatchers.IO) { checkFramingAllowed(n) }) reader.value = n to s
    else openNewsPage(ctx, n.url)
}

/** The source's page in a WebView; back goes back in the page, then closes. */
@Composable
internal fun NewsReader(n: NewsItem, s: NewsSource, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The next four states are remembered across recompositions. `outside`, `canBack` and `failed`
    // are handed to `SourcePageWebViewClient`, the only code here that can set them true.
    val web = remember { mutableStateOf<WebView?>(null) }
    val outside = remember { mutableStateOf(false) }
    val canBack = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Back first steps back through the page history the client reports, and closes the reader
    // only when there is none.
    BackHandler { if (canBack.value) web.value?.goBack() else onClose() }
    // The effect's disposal is built from the held WebView, so it runs when the reader leaves the
    // composition.
    DisposableEffect(Unit) { WebViewDisposable(web) }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_back), t(R.string.close), Modifier.size(44.dp).clip(CircleShape)
                .clickable(onClick = onClose).padding(11.dp), tint = C.ink)
            FitText(t(R.string.health_source, s.name), C.ink, 15f, FontWeight.SemiBold, Modifier.weight(1f))
            // Opens the page currently shown, which may differ from the item after in-page
            // navigation; it falls back to the item's URL before the WebView exists.
            Icon(painterResource(R.drawable.ic_out), t(R.string.health_outside), Modifier.size(44.dp).clip(CircleShape)
                .clickable { openNewsPage(ctx, web.value?.url ?: n.url) }.padding(11.dp), tint = C.sys)
        }
        if (outside.value) Text(t(R.string.health_outside), color = C.alert, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        if (failed.value) Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t(R.string.health_page_failed), color = C.alert, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Clears the failure flag first, so the row disappears until the client reports a new
            // failure.
            PinButton(t(R.string.health_retry)) { failed.value = false; web.value?.reload() }
        }
        // The factory runs once, when the view is created. It loads the item's URL and stores the
        // WebView so back, retry and the outside button can reach it.
        AndroidView({ c ->
            WebView(c).apply { webViewClient = SourcePageWebViewClient(s, outside, canBack, failed); loadUrl(n.url) }
                .also { web.value = it }
        }, Modifier.weight(1f).fillMaxWidth())
        Text(t(R.string.health_page_disclaimer), color = C.muted, fontSize = 11.5.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}

/** The favourite star; it pops when tapped. */
@Composable
internal fun NewsStar(on: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The scale starts at 1f and `starPop` animates it; the scope launch keeps the tap handler
    // from waiting for the animation.
    val pop = remember { Animatable(1f) }
    Icon(painterResource(if (on) R.drawable.ic_star_filled else R.drawable.ic_star), t(R.string.health_star),
        modifier.size(40.dp).clip(CircleShape).toggleable(on) { onToggle(); scope.launch { starPop(pop) } }
            .padding(9.dp).scale(pop.value), tint = if (on) C.out else C.muted)
}

/** The starred items (kept on the phone with their source), newest first. */
@Composable
internal fun NewsFavsList(favs: List<Pair<NewsItem, NewsSource>>, onOpen: (NewsItem, NewsSource) -> Unit,
                          onStar: (NewsItem, NewsSource) -> Unit) {
    Text(t(R.string.health_favs), color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 6.dp))
    if (favs.isEmpty()) {
        Text(t(R.string.health_favs_empty), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(start = 2.dp))
        return
    }
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(C.surface).border(1.dp, C.line, shape)) {
        favs.forEachIndexed { i, (n, s) ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
            Row(Modifier.fillMaxWidth().clickable { onOpen(n, s) }.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(n.title, color = C.ink, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // A one-source `NewsFeed` is built from the favourite's own source, so its
                    // line can be formatted without the current feed.
                    Text(newsLine(NewsFeed(mapOf(n.source to s), emptyList()), n), color = C.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 3.dp))
                }
                // The star is always filled here; tapping it passes this item to `onStar`.
                NewsStar(true) { onStar(n, s) }
            }
        }
    }
}

/**
 * Uses the app locale's grouping; for example, 12345 becomes "12,345" in English.
 */
private fun stepsText(n: Int) = NumberFormat.getIntegerInstance(appLocale()).format(n)

/** The last 30 days of [StepsLog] as a bar report, sent to [app]. */
internal suspend fun shareStepsReport(ctx: Context, app: ShareApp) {
    // Colours are converted to ARGB ints here, before the PDF is built on the IO dispatcher.
    val a = C.terra.toArgb(); val b = C.sys.toArgb()
    try {
        val file = withContext(Dispatchers.IO) {
            // Days without a count stay null after conversion to Double; the formatter lambda
            // turns values back into whole step numbers.
            buildMeasurePdf(ctx, "steps", t(R.string.steps_report_title), t(R.string.steps_unit), a, b, true,
                StepsLog.last(ctx).map { it.first to it.second?.toDouble() }) { stepsText(it.toInt()) }
        }
        sharePdf(ctx, file, app, t(R.string.steps_report_title))
    } catch (e: Exception) { ErrorReport.report("Steps/report", e); toast(ctx, t(R.string.err_generic)) }
}

/** Today's steps and the last seven days, read again on every resume; or why they cannot be shown. */
@Composable
internal fun StepsCard() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Support is checked once; permission is rechecked on every resume, because it can change in
    // the phone's settings.
    val supported = remember { Steps.supported(ctx) }
    var permitted by remember { mutableStateOf(Steps.permitted(ctx)) }
    // Only counts resumes, so the effect below runs again each time the app returns.
    var resumes by remember { mutableIntStateOf(0) }
    var week by remember { mutableStateOf<List<Int?>>(emptyList()) }
    var sharing by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permitted = it }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { permitted = Steps.permitted(ctx); resumes++ }
        }
        owner.lifecycle.addObserver(observer)
        // The lifecycle and observer are handed to `StepsCardDisposable` as this effect's
        // disposal, which runs when the owner changes or the card leaves.
        StepsCardDisposable(owner.lifecycle, observer)
    }
    LaunchedEffect(permitted, resumes) {
        // Reruns whenever permission or the resume count changes. On failure the error is reported
        // and the previous week stays shown.
        if (supported && permitted) try { week = Steps.week(ctx) } catch (e: Exception) { ErrorReport.report("Steps/week", e) }
    }
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(shape).background(C.surface).border(1.dp, C.line, shape)
        .padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_steps), null, Modifier.size(22.dp), tint = C.terra)
            Text(t(R.string.health_steps), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 10.dp))
        }
        when {
            !supported -> Text(t(R.string.health_steps_unsupported), color = C.muted, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp))
            !permitted -> {
                Text(t(R.string.health_steps_off), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
                BigButton(t(R.string.health_steps_enable), C.terra) {
                    // Android asks only until refused; after that the switch is in the phone's settings.
                    if (Steps.asked(ctx)) PhoneSettings.app(ctx)
                    else { Steps.markAsked(ctx); ask.launch(Manifest.permission.ACTIVITY_RECOGNITION) }
                }
            }
            // Before the first read finishes, only the header shows.
            week.isEmpty() -> {}
            else -> {
                Text(t(R.string.health_steps_today), color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // The last entry is today; a null count shows as 0.
                Text(t(R.string.health_steps_day, stepsText(week.last() ?: 0)), color = C.ink, fontSize = 26.sp,
                    fontWeight = FontWeight.Light)
                // If every day is null or zero there are no bars. This also guarantees `max` below
                // is above 0, so the division is safe.
                if (week.all { (it ?: 0) == 0 }) Text(t(R.string.health_steps_none), color = C.muted, fontSize = 14.sp)
                else {
                    val max = week.maxOf { it ?: 0 }
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Bottom) {
                        week.forEachIndexed { i, v ->
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                FitText(v?.let { stepsText(it) } ?: "–", C.muted, 10f, FontWeight.Normal)
                                // Height is 4 + 56·v/max dp: the busiest day gets 60dp, half of it
                                // 32dp and zero 4dp. A null day gets no bar, only the dash.
                                if (v != null) Box(Modifier.padding(vertical = 3.dp).width(14.dp).height((4 + 56f * v / max).dp)
                                    .clip(RoundedCornerShape(4.dp)).background(if (i == 6) C.terra else C.terra.copy(alpha = 0.45f)))
                                // Label i is (6 − i) days back, so i = 0 is six days ago; "EEEEE"
                                // gives the locale's narrowest weekday name.
                                Text(LocalDate.now().minusDays(6L - i).format(DateTimeFormatter.ofPattern("EEEEE", appLocale())),
                                    color = C.muted, fontSize = 10.sp)
                            }
                        }
                    }
                }
                Text(t(R.string.health_steps_by_phone), color = C.muted, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 6.dp))
                BigButton(t(R.string.steps_report_share), C.surface2, C.ink, R.drawable.ic_share) { sharing = true }
            }
        }
    }
    // The choice closes before the report starts; the report runs in the card's scope and reports
    // its own failures.
    if (sharing) ShareChoice({ sharing = false }) { app -> sharing = false; scope.launch { shareStepsReport(ctx, app) } }
}
