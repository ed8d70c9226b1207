/*
 * The README's start command (mvn -B -ntp test -Dtest=StartApp): starts the stand-in backend, opens
 * MainActivity under Robolectric, the app's host on these machines, prints the texts on its screen
 * and saves a picture of it to target/tavixo.png. Its name keeps it out of the tests.
 */
package mx.com.zenranor.tavixo

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)

    @Test
    fun start() {
        compose.waitForIdle()
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("Tavixo │ $it") }
        val picture = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/tavixo.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tavixo │ Captura: target/tavixo.png")
    }
}
