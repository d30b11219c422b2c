package ch.bridania.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class WeightTest {
    // Coroutines of the app's screens resume on the test (main) thread, as on a phone, so their toasts can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun has(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) = compose.onAllNodesWithText(s).onLast().performClick()
    private fun click(id: Int) = click(ctx.getString(id))
    private fun kgs(pid: String) = StubServer.persons[pid]!!.data.getValue("weight").values.map { it.getDouble("kg") }

    /** Signed in, the BP tab switched to the weight, with [seed] run through WeightRepo before the start. */
    private fun weight(seed: suspend (String) -> Unit = {}, then: (String) -> Unit) {
        Host.setUp(ctx)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()   // roots of an earlier test's dirs
        val pid = Host.signIn(ctx)
        runBlocking { seed(pid) }
        ActivityScenario.launch(MainActivity::class.java).use {
            Host.unlock(compose); click(R.string.tab_bp); click(R.string.measure_weight); then(pid)
        }
    }

    @Test fun spokenWeightConfirmedSavedShownAndDeleted() = weight { pid ->
        click(R.string.weight_record)
        compose.waitForIdle()
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("settantasette virgola cinque chili")) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))   // the pause ends the dictation
        compose.waitForIdle()
        assertTrue(has(ctx.getString(R.string.weight_confirm)))
        click(R.string.save)
        compose.waitUntil(10_000) { has("77.5 kg") }
        assertEquals(listOf(77.5), kgs(pid))
        compose.onAllNodesWithText("77.5 kg").onLast().performTouchInput { longClick() }
        click(R.string.delete)
        compose.waitUntil(10_000) { has(ctx.getString(R.string.weight_none)) }
        assertEquals(emptyList<Double>(), kgs(pid))
    }

    @Test fun reportIsPdfSharedToInstalledApp() = weight({ pid ->
        WeightRepo.save(pid, 80.0, System.currentTimeMillis() - 3 * 86_400_000); WeightRepo.save(pid, 78.5, System.currentTimeMillis())
    }) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        compose.waitUntil(10_000) { has("78.5 kg") }
        click(R.string.weight_report_share)
        assertFalse(has(ctx.getString(R.string.share_mail_sub)))
        click(R.string.share_wa_sub)
        val app = shadowOf(ctx as Application)
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val sent = app.nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp"), listOf(sent.action, sent.`package`))
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ch.bridania.app.fileprovider", uri.authority)
        assertEquals(1, ctx.contentResolver.openInputStream(uri)!!.use { PDDocument.load(it).use { d -> d.numberOfPages } })
    }

    @Test fun spokenWeightRangeHalfAndDecimals() {
        assertEquals(77.5, spokenWeight("77 e mezzo")!!, 0.0)
        assertEquals(82.3, spokenWeight("82,3 kg")!!, 1e-9)
        assertEquals(64.5, spokenWeight("vierundsechzig komma fünf kilo")!!, 1e-9)
        assertEquals(100.0, spokenWeight("one hundred kilos")!!, 0.0)
        for (no in listOf("12 chili", "peso 500", "5 kg")) assertNull(no, spokenWeight(no))
    }

    @Test fun kgTextDropsTrailingZeroAndRoundsToOneDecimal() {
        assertEquals(listOf("100", "77.5", "64.3"), listOf(100.0, 77.5, 64.25).map { kgText(it) })
    }
}
