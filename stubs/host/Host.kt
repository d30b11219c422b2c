// Robolectric host setup shared by the tests and the start: keystore, WorkManager, PDF fonts, and the device's inputs.
package ch.bridania.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.fitness.FitnessLocal
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import ch.bridania.app.AppPin
import ch.bridania.app.MainActivity
import ch.bridania.app.Repo
import ch.bridania.app.Server
import ch.bridania.app.Txt
import ch.bridania.app.R
import ch.bridania.app.t
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers

/**
 * Device inputs a test sets: `Accounts.google` (Google account), `GmsBarcodeScanning.frame` (what the QR
 * scanner's camera sees), `FitnessLocal.samples` (step sensor), and [answer] for the camera and pickers.
 * Shadows (robolectric.properties): ShadowPdfDocument, ShadowPdfRenderer, ShadowPdfRendererPage, ShadowCredentialManager.
 */
object Host {
    /** The compose rule of every test and the start: the app's coroutines resume on the main thread, as on a phone. */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(StandardTestDispatcher())

    /** Installs the stand-ins with empty inputs; call before MainActivity starts. */
    fun setUp(ctx: Context) {
        AndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PDFBoxResourceLoader.init(ctx)
        Accounts.google = null
        GmsBarcodeScanning.frame = null
        FitnessLocal.samples = emptyList()
        StubServer.use(ctx)
        // FileProvider caches its roots statically; each Robolectric test has new folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The app's Server keeps its address in statics that outlive a test: start it afresh.
        ReflectionHelpers.setStaticField(Server::class.java, "prefs", null)
        ReflectionHelpers.setStaticField(Server::class.java, "next", "")
        Txt.init(ctx); Server.init(ctx)
    }

    /** Answers the last activity [activity] started for a result: the camera gets [file] written to its
     *  output uri, a document or picture picker returns [file]; null = the user backed out. */
    fun answer(activity: Activity, file: File?) {
        val a = shadowOf(activity)
        val sent = checkNotNull(a.nextStartedActivityForResult) { "nothing was started for a result" }.intent
        when {
            file == null -> a.receiveResult(sent, Activity.RESULT_CANCELED, null)
            sent.action == MediaStore.ACTION_IMAGE_CAPTURE -> {
                val out = checkNotNull(sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
                activity.contentResolver.openOutputStream(out)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
                a.receiveResult(sent, Activity.RESULT_OK, null)
            }
            else -> a.receiveResult(sent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** A person signed up through the app's Repo with a fresh invite code, the terms accepted and the
     *  app PIN [PIN] set, as the app leaves them after sign-up; returns the person id. */
    fun signIn(ctx: Context): String = runBlocking {
        val pid = Repo.register(StubServer.inviteCode())
        Repo.acceptNotice(pid, "43", "en", "terms", "test", "host")
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).edit()
            .putString("personId", pid).putString("noticeAccepted", "43").commit()
        AppPin.set(ctx, PIN)
        pid
    }

    /** Types the app PIN on the PIN screen MainActivity shows after a start. */
    fun unlock(compose: ComposeTestRule) {
        compose.waitForIdle()
        for (d in PIN) compose.onNodeWithText(d.toString()).performClick()
        compose.mainClock.advanceTimeBy(500)
        val enter = t(R.string.pin_enter)
        compose.waitUntil(5000) { compose.onAllNodesWithText(enter).fetchSemanticsNodes().isEmpty() }
    }

    /** [setUp], [signIn], [before] with the person id, then MainActivity started and unlocked for [then]. */
    fun signedIn(compose: ComposeTestRule, before: (String) -> Unit = {}, then: (String, ActivityScenario<MainActivity>) -> Unit) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        setUp(ctx); val pid = signIn(ctx); before(pid)
        ActivityScenario.launch(MainActivity::class.java).use { unlock(compose); then(pid, it) }
    }

    /** The speech recognizer hears [words]; then, if [pause], silence: a dictation ends after its pause. */
    fun say(compose: ComposeTestRule, words: String, pause: Boolean = true) {
        compose.waitForIdle()
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        if (pause) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        compose.waitForIdle()
    }

    /** A one-page PDF [file] with [lines] as text, one under the other. */
    fun pdf(file: File, vararg lines: String) = file.also { f -> PDDocument().use { doc ->
        val page = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, page).use { c ->
            c.beginText(); c.setFont(PDType1Font.HELVETICA, 12f); c.setLeading(18f); c.newLineAtOffset(60f, 720f)
            lines.forEach { c.showText(it); c.newLine() }
            c.endText()
        }
        doc.save(f)
    } }

    /** A white [w]x[h] PNG [file] with [lines] drawn black, [size] px high, from ([x], [y]) each [step] lower. */
    fun picture(file: File, w: Int, h: Int, size: Float, x: Float, y: Float, step: Float, vararg lines: String) = file.also { f ->
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; color = Color.BLACK }
        lines.forEachIndexed { i, s -> Canvas(b).drawText(s, x, y + step * i, p) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    const val PIN = "1234"
}

private fun str(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

/** Whether a node shows [text]. */
fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.shown(id: Int) = shown(str(id))

/** Clicks the last node showing [text] (a tab or a dialog's button drawn over a screen's). */
fun ComposeTestRule.tap(text: String) = onAllNodesWithText(text).onLast().performClick()
fun ComposeTestRule.tap(id: Int) = tap(str(id))
