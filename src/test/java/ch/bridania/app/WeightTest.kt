/*
 * Robolectric tests of weight entry. A spoken weight is confirmed, saved to the person's data on
 * the stub server, shown, and deleted by a long press. The report is a one-page PDF shared through
 * the app's FileProvider to an installed messaging package. spokenWeight is checked against words,
 * decimals and its accepted range. Each UI test runs through weight(), which seeds data, signs in
 * and switches the BP tab to weight.
 */
package ch.bridania.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class WeightTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The kg values stored on the stub server for that person; it throws if the person or the
     * weight series is missing.
     */
    private fun kgs(pid: String) = StubServer.persons[pid]!!.data.getValue("weight").values.map { it.getDouble("kg") }

    /** Signed in, the BP tab switched to the weight, with [seed] run through WeightRepo before the start. */
    private fun weight(seed: suspend (String) -> Unit = {}, then: (String) -> Unit) =
        Host.signedIn(compose, { runBlocking { seed(it) } }) { pid, _ -> compose.tap(R.string.tab_bp); compose.tap(R.string.measure_weight); then(pid) }

    @Test fun spokenWeightConfirmedSavedShownAndDeleted() = weight { pid ->
        compose.tap(R.string.weight_record)
        // The Italian phrase is delivered as speech and must parse to 77.5.
        Host.say(compose, "settantasette virgola cinque chili")
        assertTrue(compose.shown(R.string.weight_confirm))
        compose.tap(R.string.save)
        compose.waitUntil(10_000) { compose.shown("77.5 kg") }
        assertEquals(listOf(77.5), kgs(pid))
        // More than one node can carry the text, so the last one is long-pressed.
        compose.onAllNodesWithText("77.5 kg").onLast().performTouchInput { longClick() }
        compose.tap(R.string.delete)
        compose.waitUntil(10_000) { compose.shown(R.string.weight_none) }
        assertEquals(emptyList<Double>(), kgs(pid))
    }

    @Test fun reportIsPdfSharedToInstalledApp() = weight({ pid ->
        WeightRepo.save(pid, 80.0, System.currentTimeMillis() - 3 * 86_400_000); WeightRepo.save(pid, 78.5, System.currentTimeMillis())
    }) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        compose.waitUntil(10_000) { compose.shown("78.5 kg") }
        compose.tap(R.string.weight_report_share)
        assertTrue(compose.shown(R.string.share_mail_sub))   // offered though Gmail is not on the phone
        compose.tap(R.string.share_wa_sub)
        val app = shadowOf(ctx as Application)
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val sent = app.nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp"), listOf(sent.action, sent.`package`))
        // The stream comes from the app's fileprovider authority, and opening it through the
        // content resolver yields a PDF of exactly one page.
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ch.bridania.app.fileprovider", uri.authority)
        assertEquals(1, ctx.contentResolver.openInputStream(uri)!!.use { PDDocument.load(it).use { d -> d.numberOfPages } })
    }

    /**
     * "e mezzo" adds a half, and commas, German number words and English words all parse. Values
     * outside the accepted weight range give null.
     */
    @Test fun spokenWeightRangeHalfAndDecimals() {
        assertEquals(77.5, spokenWeight("77 e mezzo")!!, 0.0)
        assertEquals(82.3, spokenWeight("82,3 kg")!!, 1e-9)
        assertEquals(64.5, spokenWeight("vierundsechzig komma fünf kilo")!!, 1e-9)
        assertEquals(100.0, spokenWeight("one hundred kilos")!!, 0.0)
        for (no in listOf("12 chili", "peso 500", "5 kg")) assertNull(no, spokenWeight(no))
    }
}
