package ch.bridania.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun signedOutShowsSetup() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Host.setUp(ctx)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(ctx.getString(R.string.welcome_title)).assertExists()
            compose.onNodeWithText(ctx.getString(R.string.setup_intro)).assertExists()
        }
    }
}
