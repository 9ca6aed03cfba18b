package app.obdador.vcardr

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsToTheProfileCard() {
        StandIns.install(ApplicationProvider.getApplicationContext())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onAllNodesWithText("Camille Moreau", substring = true).onFirst().assertExists()
    }
}
