/*
 * Shows a health news screen for one person: it loads that person's feed once the id is known,
 * highlights the newest item, and groups items into expandable cards by a fixed topic list.
 * Tapping an item starts openNews in a coroutine and passes it the reader state. Whenever that
 * state holds an item, the whole screen is replaced by NewsReader until its close callback clears
 * the state. Favourites are copied from NewsFavs into local state and read again after every add
 * or remove, so the stars and the favourites list stay in step.
 */
package ch.bridania.app

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch

// Notícias de saúde por tópico; cada item abre a notícia na fonte original.

private val THEMES = listOf(
    Theme("smoke", R.string.tips_t_smoke, { C.sys }),
    Theme("food", R.string.tips_t_food, { C.dia }),
    Theme("move", R.string.tips_t_move, { C.voice }),
    Theme("mind", R.string.tips_t_mind, { C.pul }),
    Theme("heart", R.string.tips_t_heart, { C.sys }),
    Theme("vaccines", R.string.tips_t_vaccines, { C.dia }),
    Theme("cancer", R.string.tips_t_cancer, { C.voice }),
    Theme("ageing", R.string.tips_t_ageing, { C.pul }),
    Theme("alcohol", R.string.tips_t_alcohol, { C.terra }),
)

/** Abre a notícia na fonte original (Custom Tabs, senão o navegador). */
fun openNewsPage(ctx: Context, url: String) {
    // Tries a Custom Tab first. Any exception falls back to openInBrowser, and a failure there is
    // reported rather than thrown, so a tap never crashes the screen.
    try {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(ctx, Uri.parse(url))
    } catch (_: Exception) {
        try { openInBrowser(ctx, url) } catch (e: Exception) { ErrorReport.report("Tips/open", e) }
    }
}

/** Fonte + data da notícia. */
internal fun newsLine(f: NewsFeed, n: NewsItem): String {
    // Maps the item's source id to its display name and falls back to the raw id when the feed has
    // no entry for it.
    val src = f.sources[n.source]?.name ?: n.source
    // LocalDate.parse expects an ISO yyyy-MM-dd day. If parsing fails, the raw day string is shown
    // instead of a formatted one.
    val date = try { Z.dayText(LocalDate.parse(n.day)) } catch (_: Exception) { n.day }
    return "$src · $date"
}

@Composable
fun TipsScreen(personId: String?) {
    val ctx = LocalContext.current
    // Stays null until the first successful load and keeps its last value afterwards, including
    // across later failed loads.
    var feed by remember { mutableStateOf<NewsFeed?>(null) }
    // Only shown while feed is null, so a failed reload leaves an already loaded feed on screen.
    var failed by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<String?>(null) }   // tópico expandido
    val scope = rememberCoroutineScope()
    // When this is non-null, the list below is not composed at all, because of the early return
    // further down.
    val reader = remember { mutableStateOf<Pair<NewsItem, NewsSource>?>(null) }
    // A snapshot of the stored favourites. It has to be reassigned after every change, or the
    // stars and NewsFavsList show stale state.
    var favs by remember { mutableStateOf(NewsFavs.all(ctx)) }
    // Launches in this screen's scope, so the work is cancelled when the screen leaves
    // composition. The trailing Unit makes the lambda return Unit instead of the Job.
    val openItem = { n: NewsItem, s: NewsSource -> scope.launch { openNews(ctx, n, s, reader) }; Unit }
    // Toggles by item id: if an entry with the same id exists it is removed, otherwise the item
    // and its source are added, and then the whole set is reread.
    val star = { n: NewsItem, s: NewsSource ->
        if (favs.any { it.first.id == n.id }) NewsFavs.remove(ctx, n.id) else NewsFavs.add(ctx, listOf(n to s))
        favs = NewsFavs.all(ctx)
    }

    // Keyed on personId, so the feed reloads when the person changes. A null id returns early and
    // leaves whatever feed was already loaded.
    LaunchedEffect(personId) {
        if (personId == null) return@LaunchedEffect
        try {
            feed = News.load(personId)
            failed = false
        } catch (e: Exception) {
            failed = true
            // ApiException is treated as an expected failure and only sets the flag. Every other
            // exception is also sent to ErrorReport.
            if (e !is ApiException) ErrorReport.report("Tips/news", e)
        }
    }

    // Returning from the composable here skips the list entirely while an item is open in the
    // reader. Its close callback clears the state to bring the list back.
    reader.value?.let { (n, s) -> NewsReader(n, s) { reader.value = null }; return }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        TabHeader(t(R.string.tips_title))
        StepsCard()

        val f = feed
        // Branch order matters: failure and loading are only checked while there is no feed, and
        // an empty feed is handled before the else branch.
        when {
            f == null && failed -> Text(t(R.string.tips_failed), color = C.muted, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 20.dp))
            f == null -> Text(t(R.string.tips_loading), color = C.muted, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 20.dp))
            f.items.isEmpty() -> Text(t(R.string.tips_none), color = C.muted, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 20.dp))
            else -> {
                // Destaque: a notícia mais recente (fonte original).
                val top = f.items.maxByOrNull { it.day }!!
                val dShape = RoundedCornerShape(20.dp)
                // The top item is the one with the largest day string. For ISO days, string order
                // equals date order. It is never null, because the empty feed was handled by the
                // previous branch.
                Column(
                    modifier = Modifier.fillMaxWidth().clip(dShape)
                        .background(Brush.linearGradient(listOf(C.dia, C.voice)))
                        .clickable { openItem(top, f.sources.getValue(top.source)) }.padding(18.dp),
                ) {
                    Text(t(R.string.tips_latest).uppercase(appLocale()), color = Color.White.copy(alpha = 0.85f),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                    Text(top.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        lineHeight = 23.sp, modifier = Modifier.padding(top = 6.dp))
                    Text(newsLine(f, top), color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
                }

                // Todas as notícias, por tópico (os tópicos sem notícias somem).
                Text(t(R.string.tips_all), color = C.muted, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 6.dp))

                // Only topics listed in THEMES get a card. An item with any other topic can still
                // be the highlighted top item, but it appears in no card.
                for (th in THEMES) {
                    // Newest first. Topics with no items are skipped, which is how empty topics
                    // disappear.
                    val items = f.items.filter { it.topic == th.key }.sortedByDescending { it.day }
                    if (items.isEmpty()) continue
                    // open holds a single key, so at most one topic is expanded. Tapping the
                    // expanded header sets it back to null.
                    val isOpen = open == th.key
                    val cShape = RoundedCornerShape(16.dp)
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(cShape)
                            .background(C.surface).border(1.dp, C.line, cShape),
                    ) {
                        // Cabeçalho do tópico
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { open = if (isOpen) null else th.key }
                                .padding(horizontal = 14.dp, vertical = 13.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(th.color()))
                            Text(t(th.label), color = C.ink, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f).padding(start = 10.dp))
                            // The count reflects every item in the topic, even while the card is
                            // collapsed.
                            Text("${items.size}", color = C.muted, fontSize = 13.sp,
                                modifier = Modifier.padding(end = 8.dp))
                            Text(if (isOpen) "⌃" else "›", color = th.color(), fontSize = 18.sp)
                        }
                        if (isOpen) {
                            for (n in items) {
                                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(C.line))
                                Column(
                                    modifier = Modifier.fillMaxWidth().clickable { openItem(n, f.sources.getValue(n.source)) }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                ) {
                                    Text(n.title, color = C.ink, fontSize = 14.sp, lineHeight = 19.sp,
                                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                                    Text(newsLine(f, n), color = C.muted, fontSize = 12.sp,
                                        modifier = Modifier.padding(top = 3.dp))
                                    // The star is filled when any favourite has the same item id.
                                    // Pressing it goes through star, which also refreshes favs.
                                    NewsStar(favs.any { it.first.id == n.id }, Modifier.align(Alignment.End)) {
                                        star(n, f.sources.getValue(n.source))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The favourites list is rendered regardless of feed state, so it remains usable while
        // loading, after a failure or with an empty feed.
        NewsFavsList(favs, openItem, star)
        Text(t(R.string.tips_source), color = C.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(start = 2.dp, top = 12.dp))
        Spacer(Modifier.height(16.dp))
    }
}
