/*
 * Robolectric tests of the blood-pressure tab. They sign in through Host, open the tab, enter
 * readings by voice or by a camera photo, and compare the screen with what StubServer stored for
 * the signed-in person. The last three tests call SpokenNumbers directly, without any UI. bp()
 * runs its seed before the activity starts, so seeded readings are already on the server when the
 * tab first loads.
 */
package ch.bridania.app

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class BpTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val now = System.currentTimeMillis()

    /**
     * Turns each stored reading into "sis/dia source", e.g. "120/80 voice", so a test can compare
     * server state with one list. The !! fails the test if the person is missing from the server.
     */
    private fun saved(pid: String) = StubServer.persons[pid]!!.data.getValue("readings").values
        .map { "${it.getInt("sis")}/${it.getInt("dia")} ${it.getString("source")}" }

    /** Signed in on the BP tab, with [seed] run through Repo before the start. */
    private fun bp(seed: suspend (String) -> Unit = {}, then: (String, ActivityScenario<MainActivity>) -> Unit) =
        Host.signedIn(compose, { runBlocking { seed(it) } }) { pid, s -> compose.tap(R.string.tab_bp); then(pid, s) }

    /** A camera picture: white, with [lines] drawn large and black one under the other. */
    private fun picture(vararg lines: String) =
        Host.picture(File(ctx.cacheDir, "shot.png"), 900, 300 + 260 * lines.size, 220f, 200f, 320f, 260f, *lines)

    /**
     * The confirm dialog must show the parsed pair as "120/80 mmHg" before saving. The list row
     * "120/80" must appear before the server list is read.
     */
    @Test fun spokenPairConfirmedSavedAndListed() = bp { pid, _ ->
        compose.tap(R.string.voice_button)
        Host.say(compose, "centoventi ottanta", pause = false)
        assertTrue(compose.shown(R.string.voice_confirm_title))
        assertTrue(compose.shown("120/80 mmHg"))
        compose.tap(R.string.save)
        compose.waitUntil(10_000) { compose.shown("120/80") }
        assertEquals(listOf("120/80 voice"), saved(pid))
    }

    /**
     * CAMERA is granted first so the scan starts without a permission prompt. The first picture is
     * blank and must produce the not-found explanation. The retake draws "128" over "82" and must
     * reach the check dialog.
     */
    @Test fun monitorPhotoRetakenReadAndSaved() = bp { pid, run ->
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        compose.tap(R.string.scan_short)
        run.onActivity { Host.answer(it, picture()) }
        compose.waitUntil(30_000) { compose.shown(R.string.photo_why_not_found) }
        compose.tap(R.string.retake)
        run.onActivity { Host.answer(it, picture("128", "82")) }
        compose.waitUntil(30_000) { compose.shown(R.string.photo_check) }
        assertTrue(compose.shown("128/82 mmHg"))
        compose.tap(R.string.photo_save)
        compose.waitUntil(10_000) { compose.shown("128/82") }
        assertEquals(listOf("128/82 photo"), saved(pid))
        // After saving, the file monitor.jpg must no longer be in the cache.
        assertFalse(File(ctx.cacheDir, "monitor.jpg").exists())
    }

    /**
     * The photo reading is seeded 86_400_000 ms (one day) before the voice reading. The list must
     * then put the newer 131/85 above 140/90.
     */
    @Test fun readingsNewestFirstAndDeletedByLongPress() = bp({ pid ->
        Repo.photo(pid, 140, 90, now - 86_400_000); Repo.voice(pid, 131, 85, now)
    }) { pid, _ ->
        compose.waitUntil(10_000) { compose.shown("131/85") }
        // The row label joins Z.dayText of the date and Z.time with " · ", so this check depends
        // on those formatters.
        assertTrue(compose.shown(Z.dayText(Z.date(now)) + " · " + Z.time(now)) && compose.shown(R.string.source_voice))
        // Compares the root y of the two rows: a smaller y means higher on screen, so the newest
        // reading comes first.
        val y = listOf("131/85", "140/90").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y[0] < y[1])
        compose.onNodeWithText("140/90").performTouchInput { longClick() }
        compose.tap(R.string.delete)
        compose.waitUntil(10_000) { !compose.shown("140/90") }
        assertEquals(listOf("131/85 voice"), saved(pid))
    }

    /**
     * pair() takes the first candidate that passes plausible(). "11880" splits into 118 and 80,
     * and "1 20 80" joins into 120 and 80, so digits are both split and joined.
     */
    @Test fun numberWordsOfEachLanguageJoinedAndSplit() {
        fun pair(s: String) = SpokenNumbers.candidates(s).firstOrNull { SpokenNumbers.plausible(it) }
        assertEquals(listOf(135, 85), pair("hundertfünfunddreißig fünfundachtzig"))
        assertEquals(listOf(142, 90), pair("cent quarante-deux quatre-vingt-dix"))
        assertEquals(listOf(130, 75), pair("one hundred thirty over seventy five"))
        assertEquals(listOf(118, 80), pair("11880"))
        assertEquals(listOf(120, 80), pair("1 20 80"))
    }

    /**
     * "centoventi ottanta" may continue, while the same phrase ending in "ottantadue", and plain
     * digits, may not. Only the first ends on a round word that a further word could extend.
     */
    @Test fun dictationMayContinueOnlyAfterRoundWord() {
        assertTrue(SpokenNumbers.mayContinue("centoventi ottanta"))
        assertFalse(SpokenNumbers.mayContinue("centoventi ottantadue"))
        assertFalse(SpokenNumbers.mayContinue("120 80"))
    }

    /**
     * Accepted edges are 260/159 and 50/30. Rejected are systolic 261 or 49, diastolic 29 or 161,
     * an equal pair such as 80/80, and any list of three values.
     */
    @Test fun plausibleBounds() {
        for (ok in listOf(listOf(260, 159), listOf(50, 30))) assertTrue(SpokenNumbers.plausible(ok))
        for (no in listOf(listOf(261, 80), listOf(49, 30), listOf(120, 29), listOf(170, 161), listOf(80, 80), listOf(120, 80, 70)))
            assertFalse(no.toString(), SpokenNumbers.plausible(no))
    }
}
