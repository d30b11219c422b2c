// The start (mvn test -Dtest=Start): MainActivity under Robolectric against the stub server; prints the first screen's texts, writes a PNG.
package ch.bridania.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @get:Rule val compose = Host.composeRule()

    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Host.setUp(ctx)
        println("Stub server: ${StubServer.base}")
        ActivityScenario.launch(MainActivity::class.java).use { run ->
            compose.waitForIdle()
            println("First screen:")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
            val png = File("target/start.png").absoluteFile
            run.onActivity { a ->
                val v = a.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                png.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
        }
    }
}
