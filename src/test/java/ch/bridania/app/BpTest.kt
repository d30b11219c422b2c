package ch.bridania.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class BpTest {
    // Coroutines of the app's screens resume on the test (main) thread, as on a phone, so their toasts can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val now = System.currentTimeMillis()

    private fun has(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun click(id: Int) = compose.onAllNodesWithText(ctx.getString(id)).onLast().performClick()
    private fun saved(pid: String) = StubServer.persons[pid]!!.data.getValue("readings").values
        .map { "${it.getInt("sis")}/${it.getInt("dia")} ${it.getString("source")}" }

    /** Signed in on the BP tab, with [seed] run through Repo before the start. */
    private fun bp(seed: suspend (String) -> Unit = {}, then: (String, ActivityScenario<MainActivity>) -> Unit) {
        Host.setUp(ctx)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()   // roots of an earlier test's dirs
        val pid = Host.signIn(ctx)
        runBlocking { seed(pid) }
        ActivityScenario.launch(MainActivity::class.java).use { Host.unlock(compose); click(R.string.tab_bp); then(pid, it) }
    }

    /** A camera picture: white, with [lines] drawn large and black one under the other. */
    private fun picture(vararg lines: String) = File(ctx.cacheDir, "shot.png").also { f ->
        val b = Bitmap.createBitmap(900, 300 + 260 * lines.size, Bitmap.Config.ARGB_8888)
        val c = Canvas(b).apply { drawColor(Color.WHITE) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 220f; color = Color.BLACK }
        lines.forEachIndexed { i, s -> c.drawText(s, 200f, 320f + 260 * i, p) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun spokenPairConfirmedSavedAndListed() = bp { pid, _ ->
        click(R.string.voice_button)
        compose.waitForIdle()
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("centoventi ottanta")) })
        compose.waitForIdle()
        assertTrue(has(ctx.getString(R.string.voice_confirm_title)))
        assertTrue(has("120/80 mmHg"))
        click(R.string.save)
        compose.waitUntil(10_000) { has("120/80") }
        assertEquals(listOf("120/80 voice"), saved(pid))
    }

    @Test fun monitorPhotoRetakenReadAndSaved() = bp { pid, run ->
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        click(R.string.scan_short)
        run.onActivity { Host.answer(it, picture()) }
        compose.waitUntil(30_000) { has(ctx.getString(R.string.photo_why_not_found)) }
        click(R.string.retake)
        run.onActivity { Host.answer(it, picture("128", "82")) }
        compose.waitUntil(30_000) { has(ctx.getString(R.string.photo_check)) }
        assertTrue(has("128/82 mmHg"))
        click(R.string.photo_save)
        compose.waitUntil(10_000) { has("128/82") }
        assertEquals(listOf("128/82 photo"), saved(pid))
        assertFalse(File(ctx.cacheDir, "monitor.jpg").exists())
    }

    @Test fun readingsNewestFirstAndDeletedByLongPress() = bp({ pid ->
        Repo.photo(pid, 140, 90, now - 86_400_000); Repo.voice(pid, 131, 85, now)
    }) { pid, _ ->
        compose.waitUntil(10_000) { has("131/85") }
        assertTrue(has(Z.dayText(Z.date(now)) + " · " + Z.time(now)) && has(ctx.getString(R.string.source_voice)))
        val y = listOf("131/85", "140/90").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y[0] < y[1])
        compose.onNodeWithText("140/90").performTouchInput { longClick() }
        click(R.string.delete)
        compose.waitUntil(10_000) { !has("140/90") }
        assertEquals(listOf("131/85 voice"), saved(pid))
    }

    @Test fun numberWordsOfEachLanguageJoinedAndSplit() {
        fun pair(s: String) = SpokenNumbers.candidates(s).firstOrNull { SpokenNumbers.plausible(it) }
        assertEquals(listOf(120, 80), pair("centoventi ottanta"))
        assertEquals(listOf(135, 85), pair("hundertfünfunddreißig fünfundachtzig"))
        assertEquals(listOf(142, 90), pair("cent quarante-deux quatre-vingt-dix"))
        assertEquals(listOf(130, 75), pair("one hundred thirty over seventy five"))
        assertEquals(listOf(118, 80), pair("11880"))
        assertEquals(listOf(120, 80), pair("1 20 80"))
    }

    @Test fun dictationMayContinueOnlyAfterRoundWord() {
        assertTrue(SpokenNumbers.mayContinue("centoventi ottanta"))
        assertFalse(SpokenNumbers.mayContinue("centoventi ottantadue"))
        assertFalse(SpokenNumbers.mayContinue("120 80"))
    }

    @Test fun plausibleBounds() {
        for (ok in listOf(listOf(260, 159), listOf(50, 30))) assertTrue(SpokenNumbers.plausible(ok))
        for (no in listOf(listOf(261, 80), listOf(49, 30), listOf(120, 29), listOf(170, 161), listOf(80, 80), listOf(120, 80, 70)))
            assertFalse(no.toString(), SpokenNumbers.plausible(no))
    }
}
