/*
 * Shows a full-screen voice capture view that drives Android's SpeechRecognizer and reports the
 * candidate transcripts, or a failure message, through callbacks. A DisposableEffect keyed on the
 * chosen language owns the recognizer, a main-thread Handler and the session flags. The listener
 * callbacks, the delayed restarts and the once-a-second silence check all read and write those
 * same locals, and the `done` flag lets at most one of onResult or onFail fire. Level updates feed
 * a rolling list of bar heights that both the bar Canvas and the animated doctor figure draw. The
 * intent, timeLeft and silenceOver helpers are called on every start and every end decision.
 */
package ch.bridania.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Time cap for short entries, measured by timeLeft from the moment the effect starts; restarting
 * the recognizer does not reset it.
 */
private const val MAX_LISTEN_MS = 40_000L

// Dictation can run longer.
const val MAX_APPOINTMENT_MS = 60_000L
// A spoken pause this long ends the dictation by itself.
const val APPOINTMENT_SILENCE_MS = 5_000L

/**
 * Speech-to-text. Short entries finish as soon as two numbers are heard. An
 * appointment dictation instead keeps listening until the speaker has been
 * silent for a few seconds or the time cap is reached. After a recognizer
 * error the recognizer is rebuilt in simple mode and retried a few times.
 */
@Composable
fun ListenScreen(
    onResult: (List<String>) -> Unit,
    onFail: (String) -> Unit,
    onCancel: () -> Unit,
    appointment: Boolean = false,
    titleRes: Int? = null,
    promptRes: Int? = null,
) {
    val ctx = LocalContext.current
    // Transcript shown on screen: committed final text followed by the current partial.
    var heard by remember { mutableStateOf("") }
    // Fixed window of BARS levels; onRmsChanged removes the oldest and appends one, so the size
    // always stays BARS.
    val levels = remember { mutableStateListOf<Float>().apply { repeat(BARS) { add(0f) } } }
    // Selected spoken language; changing it restarts the recognizer effect.
    var lang by remember { mutableStateOf(SpokenLang.get(ctx)) }

    // A change of lang disposes the old effect and starts a new one, so the recognizer is
    // destroyed, pending posts are cancelled, committed text is dropped and the time cap restarts.
    DisposableEffect(lang) {
        // Every delayed restart and the tick are posted here, so onDispose can cancel them all
        // with a single removeCallbacksAndMessages(null).
        val main = Handler(Looper.getMainLooper())
        val started = SystemClock.elapsedRealtime()
        // A var because the error path replaces the recognizer; posted lambdas read it when they
        // run, so they reach whichever instance is current.
        var rec = SpeechRecognizer.createSpeechRecognizer(ctx)
        // Final results joined across successive recognizer sessions, because each session only
        // reports its own speech.
        var committed = ""
        var done = false
        // Starts at the effect's start time, but silenceOver also requires spoke, so silence
        // before the first word never ends a dictation.
        var lastVoice = started
        var spoke = false
        // Counts consecutive unexpected errors; any speech start or level update resets it to 0.
        var fails = 0
        // Once set true by the error path it stays true for the rest of this effect.
        var simple = false
        heard = ""

        // The candidate list puts the committed text first, then the alternatives, drops blanks
        // and collapses duplicates. With committed "12 5" and alternatives ["12 5", "12 9"], the
        // result is ["12 5", "12 9"]. When called with an empty list, only the committed text is
        // offered.
        fun finish(alternatives: List<String>) {
            if (done) return
            done = true
            val good = (listOf(committed.trim()) + alternatives).filter { it.isNotBlank() }.distinct()
            if (good.isEmpty()) onFail(t(R.string.voice_not_understood)) else onResult(good)
        }

        // The done check runs when the post fires, so a restart queued just before finishing is
        // skipped.
        fun listenAgain(delayMs: Long = 150) {
            main.postDelayed({ if (!done) rec.startListening(intent(simple, appointment, lang)) }, delayMs)
        }

        val listener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() { fails = 0 }
            override fun onRmsChanged(rmsdB: Float) {
                fails = 0
                levels.removeAt(0)
                // Maps rmsdB to a bar height. For example, 4 dB gives (4+2)/12 = 0.5 and 10 dB or
                // more gives 1. Anything below about -1.5 dB clamps to 0.04, so bars never fully
                // vanish.
                levels.add(((rmsdB + 2f) / 12f).coerceIn(0.04f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onPartialResults(partialResults: Bundle?) {
                // Only the top partial is used; a missing or blank partial returns without
                // touching any state.
                val w = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.takeIf { it.isNotBlank() } ?: return
                // The partial is appended to committed rather than replacing it, because it covers
                // only the current session.
                heard = (committed + " " + w).trim()
                spoke = true
                lastVoice = SystemClock.elapsedRealtime()
                // For short entries, stopListening makes the recognizer deliver a final onResults,
                // where the finish decision is taken, unless SpokenNumbers.mayContinue holds for
                // the text.
                if (!appointment && SpokenNumbers.heardTwo(heard) && !SpokenNumbers.mayContinue(heard)) {
                    rec.stopListening() // short entries: finish on a firm partial
                }
            }
            override fun onResults(results: Bundle?) {
                if (done) return
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
                val before = committed
                val first = matches.firstOrNull() ?: ""
                if (first.isNotBlank()) {
                    spoke = true
                    lastVoice = SystemClock.elapsedRealtime()
                }
                // Grows even when first is blank; trim removes the extra space this leaves.
                committed = (committed + " " + first).trim()
                heard = committed
                // Each alternative is prefixed with the text committed before this session, so
                // every candidate is a full transcript.
                val alternatives = matches.map { (before + " " + it).trim() }
                // In appointment mode a non-blank result has just set lastVoice, so it cannot be
                // satisfied at that moment. Such a dictation ends through the tick, the time cap,
                // or a result that arrives after five silent seconds.
                val satisfied = if (appointment) {
                    silenceOver(appointment, spoke, lastVoice)
                } else {
                    // accept any alternative that contains two numbers
                    matches.any { SpokenNumbers.heardTwo((before + " " + it).trim()) }
                }
                // The time cap ends the session even when no condition is satisfied, and whatever
                // was heard is offered.
                if (satisfied || !timeLeft(started, appointment)) {
                    finish(alternatives)
                } else {
                    listenAgain() // keep listening until satisfied or out of time
                }
            }
            override fun onError(error: Int) {
                if (done) return
                when (error) {
                    // For short entries silenceOver is always false, so here only the time cap
                    // stops the restarts.
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                        if (silenceOver(appointment, spoke, lastVoice) ||
                            !timeLeft(started, appointment)
                        ) {
                            finish(emptyList())
                        } else {
                            listenAgain()
                        }
                    }
                    // Network and server errors end the session at once, without retrying.
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> {
                        done = true
                        ErrorReport.send("voice_err_$error", "Listen/voice", "")
                        onFail(t(R.string.voice_network))
                    }
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        done = true
                        onFail(t(R.string.voice_permission))
                    }
                    // Any other error: rebuild the recognizer in simple mode and retry a few times.
                    else -> {
                        ErrorReport.send("voice_err_$error", "Listen/voice", "")
                        // With up to three retries, the delays are 400, 800 and 1200 ms; the
                        // fourth consecutive failure, or running out of time, ends the session.
                        fails++
                        if (fails < 4 && timeLeft(started, appointment)) {
                            simple = true
                            try { rec.destroy() } catch (_: Exception) {}
                            rec = SpeechRecognizer.createSpeechRecognizer(ctx)
                            // `this` is the same listener object, re-attached so the new
                            // recognizer reports into the same state.
                            rec.setRecognitionListener(this)
                            listenAgain(delayMs = fails * 400L)
                        } else {
                            done = true
                            onFail(t(R.string.voice_mic_off))
                        }
                    }
                }
            }
        }
        rec.setRecognitionListener(listener)
        // Only dictation needs the periodic check, because short entries end through results or
        // errors.
        if (appointment) {
            val tick = object : Runnable {
                override fun run() {
                    if (done) return
                    if (!silenceOver(appointment, spoke, lastVoice) && timeLeft(started, appointment)) {
                        main.postDelayed(this, 1000)
                        return
                    }
                    // Stopping first gives the recognizer a chance to deliver a final onResults,
                    // which finishes with alternatives. The delayed finish then no-ops because
                    // done is already set.
                    rec.stopListening() // soft endpoint: flush what we hold, then finish
                    main.postDelayed({ finish(emptyList()) }, 1500)
                }
            }
            main.postDelayed(tick, 1000)
        }
        rec.startListening(intent(simple, appointment, lang))

        // done is set before teardown so that any callback arriving while the recognizer is
        // destroyed is ignored.
        onDispose {
            done = true
            main.removeCallbacksAndMessages(null)
            try { rec.destroy() } catch (_: Exception) {}
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An explicit title resource wins; otherwise the mode picks the default.
        Text(
            text = t(titleRes ?: if (appointment) R.string.agenda_listen_title else R.string.listening),
            color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Light,
        )
        Text(
            text = t(promptRes ?: if (appointment) R.string.agenda_listen_prompt else R.string.voice_prompt),
            color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping another language saves it and changes lang, which restarts the effect above.
            for (l in SpokenLang.ALL) {
                val selected = l == lang
                val chip = C.voice
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) chip else C.surface)
                        .border(1.dp, if (selected) chip else C.line, RoundedCornerShape(12.dp))
                        .clickable {
                            if (!selected) {
                                SpokenLang.set(ctx, l)
                                lang = l // rebuilds the recognizer mid-dictation
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = l.uppercase(),
                        color = if (selected) Color.White else C.ink,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // The figure reacts only to the newest level.
        DoctorListening(level = levels.lastOrNull() ?: 0f)

        Spacer(Modifier.height(16.dp))
        Canvas(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            // The width is split into 2×BARS slots; each bar is one slot wide, offset half a slot.
            // At 280 px, bw is 5, so bar 0 spans x 2.5 to 7.5 and bar 1 spans 12.5 to 17.5.
            // Heights are centered vertically and alpha runs from 0.35 to 1 with the level.
            val bw = size.width / (BARS * 2f)
            levels.forEachIndexed { i, lvl ->
                val h = size.height * lvl
                drawRoundRect(
                    color = C.sys.copy(alpha = 0.35f + 0.65f * lvl),
                    topLeft = Offset(i * 2 * bw + bw / 2, (size.height - h) / 2),
                    size = Size(bw, h),
                    cornerRadius = CornerRadius(bw / 2),
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        Text(
            text = heard.ifBlank { "\u2026" },
            color = C.ink,
            fontSize = if (appointment) 19.sp else 30.sp,
            fontWeight = FontWeight.Light, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().height(if (appointment) 120.dp else 90.dp),
        )

        Spacer(Modifier.height(24.dp))
        BigButton(t(R.string.cancel), C.surface2, C.ink, onClick = onCancel)
    }
}

private const val BARS = 28

// Builds the recognizer intent; simple mode drops the offline preference and
// the language detection extras.
private fun intent(simple: Boolean, appointment: Boolean, lang: String): Intent {
    // Partial results feed the live transcript, and up to five alternatives feed finish.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, SpokenLang.tag(lang))
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
    // Simple mode omits the offline preference, so the recognizer is free to use its default.
    if (!simple) intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    // Both silence-length extras are set to 3000 ms in every mode.
    intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L)
    intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L)
    // Language detection is added only for dictation, outside simple mode, and on API 34 or later,
    // where these extras exist.
    if (appointment && !simple && Build.VERSION.SDK_INT >= 34) {
        // Let the recognizer detect and switch between the supported languages.
        intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
        intent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
            arrayListOf("it-IT", "de-DE", "fr-FR", "en-GB"),
        )
        intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
    }
    return intent
}

/**
 * A strict comparison: exactly reaching the cap counts as no time left.
 */
private fun timeLeft(start: Long, appointment: Boolean): Boolean =
    SystemClock.elapsedRealtime() - start < if (appointment) MAX_APPOINTMENT_MS else MAX_LISTEN_MS

/**
 * Always false for short entries and before anything has been heard.
 */
private fun silenceOver(appointment: Boolean, spoke: Boolean, lastVoice: Long): Boolean =
    appointment && spoke &&
        SystemClock.elapsedRealtime() - lastVoice >= APPOINTMENT_SILENCE_MS

/**
 * Listening doctor drawn on a Compose Canvas. The figure bobs gently; the
 * rings beside the stethoscope swell with the live voice level.
 */
@Composable
fun DoctorListening(level: Float) {
    val transition = rememberInfiniteTransition(label = "doctor")
    // Runs 0 to 1 and back, 1600 ms each way, so one breath takes 3.2 s.
    val breathe by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bob",
    )
    // Smooths jumps between successive levels so the rings ease instead of snapping.
    val voice by animateFloatAsState(level, label = "voice")

    Canvas(Modifier.size(190.dp)) {
        // The figure is laid out on a 200×200 grid; u converts grid units to pixels for whatever
        // size the canvas gets.
        val u = size.minDimension / 200f
        val skin = Color(0xFFF2C9A5)
        val hair = Color(0xFF4A2E1F)
        val coat = Color(0xFFFDFEFF)
        val steel = Color(0xFF8A97B0)
        val frame = Color(0xFF2B2B33)
        val bob = breathe * 2.5f // gentle breathing sway

        // Scales a grid point and shifts it down by bob. Everything placed through pt moves
        // together, while the backdrop circle uses plain offsets and stays still.
        fun pt(x: Float, y: Float) = Offset(x * u, (y + bob) * u)

        // Soft backdrop circle.
        drawCircle(C.surface2, radius = 96f * u, center = Offset(100f * u, 100f * u))

        // Coat.
        val body = Path().apply {
            moveTo(pt(38f, 200f).x, pt(38f, 200f).y)
            cubicTo(pt(40f, 160f).x, pt(40f, 160f).y, pt(62f, 140f).x, pt(62f, 140f).y,
                    pt(100f, 138f).x, pt(100f, 138f).y)
            cubicTo(pt(138f, 140f).x, pt(138f, 140f).y, pt(160f, 160f).x, pt(160f, 160f).y,
                    pt(162f, 200f).x, pt(162f, 200f).y)
            close()
        }
        drawPath(body, coat)
        drawPath(body, C.line, style = Stroke(1.5f * u))

        // Tie.
        val tie = Path().apply {
            moveTo(pt(86f, 140f).x, pt(86f, 140f).y)
            lineTo(pt(114f, 140f).x, pt(114f, 140f).y)
            lineTo(pt(100f, 170f).x, pt(100f, 170f).y)
            close()
        }
        drawPath(tie, C.dia)

        // Neck, back of the hair, face.
        drawRect(skin, topLeft = pt(92f, 116f), size = Size(16f * u, 26f * u))
        drawOval(hair, topLeft = pt(66f, 62f), size = Size(68f * u, 66f * u))
        drawCircle(skin, radius = 27f * u, center = pt(100f, 96f))
        // Head of hair.
        val hairTop = Path().apply {
            moveTo(pt(72f, 96f).x, pt(72f, 96f).y)
            cubicTo(pt(68f, 58f).x, pt(68f, 58f).y, pt(132f, 58f).x, pt(132f, 58f).y,
                    pt(128f, 96f).x, pt(128f, 96f).y)
            cubicTo(pt(120f, 80f).x, pt(120f, 80f).y, pt(102f, 74f).x, pt(102f, 74f).y,
                    pt(90f, 82f).x, pt(90f, 82f).y)
            cubicTo(pt(84f, 86f).x, pt(84f, 86f).y, pt(78f, 90f).x, pt(78f, 90f).y,
                    pt(72f, 96f).x, pt(72f, 96f).y)
            close()
        }
        drawPath(hairTop, hair)

        // Glasses.
        val lens = Stroke(2.4f * u, cap = StrokeCap.Round)
        drawArc(frame, 200f, 140f, false, pt(85f, 94f), Size(10f * u, 7f * u), style = lens)
        drawArc(frame, 200f, 140f, false, pt(105f, 94f), Size(10f * u, 7f * u), style = lens)
        drawArc(frame, 20f, 140f, false, pt(92f, 102f), Size(16f * u, 10f * u), style = lens)
        // Blush.
        drawCircle(Color(0x55F28C8C), radius = 4.5f * u, center = pt(84f, 106f))
        drawCircle(Color(0x55F28C8C), radius = 4.5f * u, center = pt(116f, 106f))

        // Stethoscope: two tubes meeting at the chest, then down to the bell.
        val tube = Stroke(3.4f * u, cap = StrokeCap.Round)
        val left = Path().apply {
            moveTo(pt(74f, 100f).x, pt(74f, 100f).y)
            cubicTo(pt(70f, 124f).x, pt(70f, 124f).y, pt(84f, 150f).x, pt(84f, 150f).y,
                    pt(100f, 160f).x, pt(100f, 160f).y)
        }
        val right = Path().apply {
            moveTo(pt(126f, 100f).x, pt(126f, 100f).y)
            cubicTo(pt(130f, 124f).x, pt(130f, 124f).y, pt(116f, 150f).x, pt(116f, 150f).y,
                    pt(100f, 160f).x, pt(100f, 160f).y)
        }
        val down = Path().apply {
            moveTo(pt(100f, 160f).x, pt(100f, 160f).y)
            cubicTo(pt(104f, 184f).x, pt(104f, 184f).y, pt(130f, 186f).x, pt(130f, 186f).y,
                    pt(146f, 170f).x, pt(146f, 170f).y)
        }
        drawPath(left, steel, style = tube)
        drawPath(right, steel, style = tube)
        drawPath(down, steel, style = tube)
        drawCircle(steel, radius = 4f * u, center = pt(74f, 100f))
        drawCircle(steel, radius = 4f * u, center = pt(126f, 100f))
        drawCircle(steel, radius = 9f * u, center = pt(150f, 166f))
        drawCircle(coat, radius = 5f * u, center = pt(150f, 166f))

        // Live listening rings swell with the voice.
        repeat(3) { i ->
            val r = (14f + i * 9f + voice * 6f) * u
            // Each arc is centered on the bell and sweeps from -60° to 60°, so the rings open to
            // the right of it.
            drawArc(
                color = C.sys.copy(alpha = (0.25f + 0.6f * voice) * (1f - i * 0.25f)),
                startAngle = -60f,
                sweepAngle = 120f,
                useCenter = false,
                topLeft = Offset(pt(150f, 166f).x - r, pt(150f, 166f).y - r),
                size = Size(r * 2f, r * 2f),
                style = Stroke(width = 3f * u, cap = StrokeCap.Round),
            )
        }
    }
}
