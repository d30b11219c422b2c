/*
 * Builds the app's home screen in Compose. It shows a greeting with day and time, an optional
 * notice about the phone's Android version, two cards for today's appointments and meal, four
 * tiles leading to other areas and a privacy banner. HomeScreen holds a clock state that a
 * coroutine renews every 30 seconds, and the greeting, the count of today's appointments and the
 * meal shown are all derived from it, so the screen moves on without user input. The cards and
 * tiles only pass a tab key to onOpen, or call onTerms, and leave navigation to the caller. The
 * private helpers below only draw and hold no state.
 */
package ch.bridania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

// Übersicht: Begrüssung, was heute ansteht (Termine, Mahlzeit) und Kacheln zu den übrigen Bereichen.

@Composable
fun HomeScreen(onOpen: (String) -> Unit, onTerms: () -> Unit, refresh: Int) {
    // The context is needed by AgendaStore.load and DietStore.load further down.
    val ctx = LocalContext.current
    // Uhrzeit des Gerätes – alle 30 Sekunden neu, damit sich Begrüssung, Zeitanzeige und die Termine
    // von heute im Betrieb von selbst weiterschalten.
    val now = remember { mutableStateOf(LocalDateTime.now(Z.zone)) }
    // The key Unit keeps this loop from restarting on recomposition, so it runs as long as
    // HomeScreen stays in composition and is cancelled when the screen leaves. Each write to
    // now.value causes a recomposition.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.value = LocalDateTime.now(Z.zone) } }
    val today = now.value.toLocalDate()
    val hour = now.value.hour
    // Minute als Schlüssel: abgelaufene Termine zählen nicht mehr als "heute".
    val minute = now.value.minute
    // The count is cached and redone only when refresh changes or the day, hour or minute of now
    // moves on, so edits made elsewhere arrive through refresh. Example: an appointment today at
    // 09:00 still counts at 08:59; from the first tick at or after 09:00 agendaGone is true and it
    // drops out.
    val agendaToday = remember(refresh, today, hour, minute) { AgendaStore.load(ctx).count { it.day == today && !agendaGone(it, now.value) } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        TabHeader(t(R.string.tab_home))

        // Begrüssung nach Tageszeit, daneben Wochentag und Uhrzeit.
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            // Hours 5 to 11 give the morning text and 12 to 17 the afternoon text. Any other hour,
            // 18 to 23 and 0 to 4, gives the evening text, so at 03:00 the evening greeting is
            // shown.
            val greetingRes = when (hour) {
                in 5..11 -> R.string.home_morning
                in 12..17 -> R.string.home_afternoon
                else -> R.string.home_evening
            }
            // weight(1f) gives the greeting the width the date text leaves over; both stay on a
            // single line.
            Text(t(greetingRes), Modifier.weight(1f), color = Color.White, fontSize = 22.sp, softWrap = false, maxLines = 1)
            // Gives the day text followed by a separator and the time as HH:mm, for example " ·
            // 14:05", uppercased with appLocale().
            Text(
                (Z.dayText(now.value.toLocalDate()) + " · " + now.value.format(DateTimeFormatter.ofPattern("HH:mm"))).uppercase(appLocale()),
                color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, letterSpacing = 1.2.sp, softWrap = false, maxLines = 1,
            )
        }
        FitText(t(R.string.home_hero), Color.White.copy(alpha = 0.92f), 14.5f, FontWeight.Normal,
            Modifier.padding(top = 2.dp, bottom = 18.dp))

        // Hinweis, solange AndroidSupport einen anstehenden Termin meldet.
        val next = AndroidSupport.next
        // next and nextAt are read once into locals, so the null checks below and the call use the
        // same values and can be smart cast.
        val nextAt = AndroidSupport.nextAt
        // All three conditions must hold: with onNotice set but next or nextAt null, no notice is
        // shown.
        if (AndroidSupport.onNotice && next != null && nextAt != null) {
            // nextAt is formatted by planDate in its long form; the link in the notice opens the
            // CREDIT tab.
            ObsoleteNotice(planDate(nextAt, true), AndroidSupport.name(next), AndroidSupport.thisPhone) { onOpen(Tab.CREDIT.key) }
            Spacer(Modifier.height(16.dp))
        }

        // Zuerst, was heute ansteht: Termine und die passende Mahlzeit.
        Text(t(R.string.home_today).uppercase(appLocale()), color = C.muted,
            fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp))
        // With no appointments left today, big is null, so the card shows the agenda icon instead
        // of a 0; accent is dropped too, so the lead text stands alone.
        TodayCard(
            big = agendaToday.takeIf { it > 0 }?.toString(),
            icon = R.drawable.ic_tab_agenda,
            colorA = C.voice,
            colorB = C.sys,
            title = t(R.string.home_today_do),
            accent = if (agendaToday == 0) null else t(R.string.home_today_appts, agendaToday),
            lead = if (agendaToday == 0) t(R.string.home_today_none) else t(R.string.home_today_tap),
            onClick = { onOpen(Tab.AGENDA.key) })
        Spacer(Modifier.height(10.dp))

        // The diet is reloaded only when the hour changes, not on every 30-second tick.
        val diet = remember(now.value.hour) { DietStore.load(ctx) }
        // part is the meal part for the current hour; it selects which foods mainFoods returns and
        // the label used as accent.
        val part = dietPartAt(now.value.hour)
        // Picks the diet day whose weekday matches now; with no diet or no matching day, meals is
        // null and an empty list goes to mainFoods.
        val meals = diet?.days?.firstOrNull { it.day == now.value.dayOfWeek }?.meals
        val foods = mainFoods(meals ?: emptyList(), part)
        // The lead text falls back in two steps: no foods and no diet at all gives
        // home_today_nodiet, while no foods with a diet present gives diet_now_none.
        TodayCard(
            big = null,
            icon = R.drawable.ic_food,
            colorA = C.dia,
            colorB = C.pul,
            title = t(R.string.home_today_eat),
            accent = if (foods.isEmpty()) null else t(mealLabel(part)) + ":",
            lead = if (foods.isNotEmpty()) foods.joinToString(", ")
                else t(if (diet == null) R.string.home_today_nodiet else R.string.diet_now_none),
            onClick = { onOpen(Tab.DIET.key) })
        Spacer(Modifier.height(16.dp))

        // IntrinsicSize.Max together with fillMaxHeight on both tiles makes them as tall as the
        // taller one, so texts of different length still give an even row.
        Row(Modifier.height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            HomeTile(t(R.string.tab_bp), C.sys, C.dia, R.drawable.ic_tab_bp,
                t(R.string.home_bp_title), t(R.string.home_bp_text),
                Modifier.weight(1f).fillMaxHeight(), onClick = { onOpen(Tab.BP.key) })
            HomeTile(t(R.string.tab_labs), C.dia, C.voice, R.drawable.ic_tab_labs,
                t(R.string.home_labs_title), t(R.string.home_labs_text),
                Modifier.weight(1f).fillMaxHeight(), onClick = { onOpen(Tab.LABS.key) })
        }
        Spacer(Modifier.height(10.dp))
        // Same equal-height layout as the first row of tiles.
        Row(Modifier.height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            HomeTile(t(R.string.cards_short), C.voice, C.dia, R.drawable.ic_tab_cards,
                t(R.string.home_cards_title), t(R.string.home_cards_text),
                Modifier.weight(1f).fillMaxHeight(), onClick = { onOpen(Tab.CARDS.key) })
            HomeTile(t(R.string.tips_title), C.pul, C.voice, R.drawable.ic_news,
                t(R.string.home_tips_title), t(R.string.home_tips_text),
                Modifier.weight(1f).fillMaxHeight(), onClick = { onOpen(Tab.HEALTH.key) })
        }
        Spacer(Modifier.height(12.dp))
        // onTerms is passed straight to the banner as its click action.
        PrivacyTile(onTerms)
    }
}

// Hinweis mit Datum, verlangter und eigener Android-Version; der Link darunter öffnet den zugehörigen Bereich.
@Composable
private fun ObsoleteNotice(whenText: String, requiredAndroid: String, phoneAndroid: String, onOpen: () -> Unit) {
    // IntrinsicSize.Min gives the row a definite height taken from its content, which the strip's
    // fillMaxHeight then fills; inside the scrolling column that height would otherwise be
    // unbounded.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(16.dp))
            .background(C.surface2)
            .border(1.dp, C.line, RoundedCornerShape(16.dp)),
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(C.sys))
        Row(Modifier.weight(1f).padding(14.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(Brush.linearGradient(listOf(C.gradA, C.gradB))),
                contentAlignment = Alignment.Center,
            ) { Text("i", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    t(R.string.old_notice_title, whenText),
                    color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                Text(t(R.string.old_notice_text, requiredAndroid, phoneAndroid), color = C.muted, fontSize = 13.5.sp,
                    lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp))
                // clickable sits between the two paddings: the 8 dp above lies outside the touch
                // area, while the 4 dp above and below the text lie inside it.
                Text(
                    t(R.string.old_notice_what),
                    color = C.sys, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp).clickable(onClick = onOpen).padding(vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Draws a full-width card with a 58 dp gradient box on the left, title and text in the middle and
 * a chevron at the end; the whole card is one click target.
 */
@Composable
private fun TodayCard(
    big: String?,
    icon: Int?,
    colorA: Color,
    colorB: Color,
    title: String,
    accent: String?,
    lead: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // shadow comes before clip so it is drawn outside the rounded shape. clip before background
    // and clickable keeps the gradient and the ripple inside the shape. padding comes last, so the
    // padded area is clickable as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, shape)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(lerp(C.surface, colorA, 0.10f), C.surface)))
            .border(1.dp, C.line, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Symbolkasten: bei "big" steht die grosse Zahl drin (die Termine von heute), sonst das Symbol.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(colorA, colorB))),
            contentAlignment = Alignment.Center,
        ) {
            // big takes precedence over icon; when both are null the box stays an empty gradient
            // square.
            when {
                big != null -> Text(big, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                icon != null -> Icon(painterResource(icon), null, tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
        // weight(1f) gives the text column the width between the box and the chevron; the text
        // below is cut with an ellipsis after two lines.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            FitText(title, C.ink, 17f, FontWeight.SemiBold)
            // Hervorgehobener Vorspann in der Kachelfarbe, danach der Text.
            Text(
                buildAnnotatedString {
                    // Without an accent only lead is appended, with no leading space.
                    if (accent != null) {
                        withStyle(SpanStyle(color = colorA, fontWeight = FontWeight.Bold)) { append(accent) }
                        append(" ")
                    }
                    append(lead)
                },
                color = C.muted, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp))
        }
        // The chevron is decorative and has no click action of its own.
        Text("›", color = C.muted, fontSize = 22.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

/**
 * Draws one tile: a band with the area name, a round icon, the main line, an optional badge and a
 * footnote pushed to the bottom. The caller's modifier comes first, so weight and fillMaxHeight
 * from the row apply before shadow, clip and click handling.
 */
@Composable
private fun HomeTile(title: String, colorA: Color, colorB: Color, icon: Int, big: String, lead: String, modifier: Modifier, badge: String? = null, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .shadow(2.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(listOf(C.surface, lerp(C.surface, colorA, 0.06f))))
            .border(1.dp, C.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
    ) {
        // Farbband oben mit dem Bereichsnamen.
        TileBand(title, colorA, colorB)
        // fillMaxHeight takes the height the row imposes, which gives the weighted spacer below
        // room to grow.
        Column(Modifier.fillMaxHeight().padding(start = 11.dp, top = 9.dp, end = 11.dp, bottom = 10.dp)) {
            Box(
                modifier = Modifier.padding(bottom = 7.dp).size(30.dp).clip(CircleShape).background(colorA.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { Icon(painterResource(icon), null, tint = colorA, modifier = Modifier.size(17.dp)) }
            FitText(big, C.ink, 14.5f, FontWeight.Normal)
            // The badge is drawn only when one is passed; by default it is null.
            badge?.let { FitText(it, C.sys, 12f, FontWeight.Bold, Modifier.padding(top = 4.dp)) }
            // Schiebt den Text ans untere Ende der Kachel.
            Spacer(Modifier.weight(1f).heightIn(min = 4.dp))
            FitText(lead, C.muted, 11.5f, FontWeight.Normal)
        }
    }
}

/**
 * Draws a fixed 26 dp band whose gradient runs from colorA at 75 % to colorB at 45 % opacity, with
 * the title uppercased on one line.
 */
@Composable
private fun TileBand(title: String, colorA: Color, colorB: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(26.dp)
            .background(Brush.linearGradient(listOf(colorA.copy(alpha = 0.75f), colorB.copy(alpha = 0.45f))))
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(title.uppercase(appLocale()), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp, maxLines = 1)
    }
}

/**
 * Full-width click target that calls onClick, with the shield on the left and two fitted lines of
 * text.
 */
@Composable
private fun PrivacyTile(onClick: () -> Unit) {
    // Datenschutz-Banner: gleiche Ton-Palette (Verlauf aus sys/dia, dezenter Rand) wie die anderen
    // Kacheln, aber flacher und ohne Symbolkasten/Band.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(listOf(lerp(C.surface, C.sys, 0.10f), lerp(C.surface, C.dia, 0.08f))))
            .border(1.dp, C.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Shield(Modifier.size(width = 30.dp, height = 34.dp))
        Column(Modifier.padding(start = 12.dp)) {
            FitText(t(R.string.home_privacy_title), C.ink, 15f, FontWeight.SemiBold)
            FitText(t(R.string.home_privacy_line), C.muted, 12.5f, FontWeight.Normal, Modifier.padding(top = 1.dp))
        }
    }
}

/**
 * Draws the privacy emblem scaled to the canvas size. It fills shieldPath with a diagonal
 * sys-to-dia gradient, strokes a thin white outline of the same path shrunk by a tenth of the
 * width, and draws a white padlock on top.
 */
@Composable
private fun Shield(modifier: Modifier) = Canvas(modifier) {
    val w = size.width; val h = size.height; val inset = 0f
    // inset is 0 here, so the body reaches the edges of the canvas.
    val body = shieldPath(w, h, inset)
    // Verlauf über die Form.
    drawPath(body, brush = Brush.linearGradient(listOf(C.sys, C.dia), start = Offset.Zero, end = Offset(w, h)))
    // Feiner heller Rand innen.
    drawPath(shieldPath(w, h, inset + w * 0.100f), color = Color.White.copy(alpha = 0.35f), style = Stroke(width = 1.2.dp.toPx()))
    // Vorhängeschloss: Bügel (U), Korpus, Schlüsselloch.
    val bw = w * 0.32f; val bh = h * 0.22f
    // The lock body is 0.32 w wide, centred horizontally, with its top at 0.46 h. On a 30 by 34 px
    // canvas that gives a body of about 9.6 by 7.5 at x 10.2, y 15.6.
    val bx = (w - bw) / 2f; val by = h * 0.46f
    // The shackle is the upper half of an oval. The oval is 0.64 bw wide and offset 0.18 bw so it
    // stays centred, and it is 1.5 bh tall and centred on by, so the arc rises 0.75 bh above the
    // body's top edge. A start angle of 180 with a sweep of 180 runs from the left through the top
    // to the right.
    drawArc(color = Color.White, startAngle = 180f, sweepAngle = 180f, useCenter = false,
        topLeft = Offset(bx + bw * 0.18f, by - bh * 0.75f), size = Size(bw * 0.64f, bh * 1.5f),
        style = Stroke(width = 2.4.dp.toPx()))
    drawRoundRect(color = Color.White, topLeft = Offset(bx, by), size = Size(bw, bh),
        cornerRadius = CornerRadius(3.dp.toPx()))
    // The keyhole uses C.sys so it shows as a coloured dot on the white body, slightly above its
    // middle.
    drawCircle(color = C.sys, radius = 1.8.dp.toPx(), center = Offset(w / 2f, by + bh * 0.45f))
}

// Schildform. inset schrumpft die Kontur für den Rand.
private fun shieldPath(w: Float, h: Float, inset: Float) = Path().apply {
    // Points for inset 0 on a 30 by 34 canvas are top (15, 0), right shoulder (30, 5.78), side
    // down to (30, 15.98) and bottom tip (15, 34). With inset 3, the top moves to (15, 3), the
    // shoulder to (27, 7.28) and the tip to (15, 31).
    moveTo(w / 2f, inset)                        // Spitze oben
    lineTo(w - inset, h * 0.17f + inset / 2f)    // rechte Schulter
    lineTo(w - inset, h * 0.47f)                 // rechte Seite hinab
    // Rundet unten zur Spitze.
    cubicTo(w - inset, h * 0.75f,
            w * 0.72f, h * 0.90f, w / 2f, h - inset)
    // Mirror of the right-hand curve: the control points at 0.28 w and inset match those at 0.72 w
    // and w − inset, so the outline is symmetric about w / 2.
    cubicTo(w * 0.28f, h * 0.90f,
            inset, h * 0.75f, inset, h * 0.47f)
    // close() draws the last edge from the left shoulder back to the top point.
    lineTo(inset, h * 0.17f + inset / 2f)
    close()
}

/** Whether an appointment of today no longer counts: its time has passed. */
fun agendaGone(a: Appt, now: LocalDateTime): Boolean = apptAt(a)?.isAfter(now) == false

/** A date of the server (ms) as text, long or short. */
fun planDate(ms: Long, long: Boolean = false): String = Z.date(ms).let { if (long) Z.long(it) else Z.short(it) }
