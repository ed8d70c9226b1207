/*
 * Single activity that hosts the Compose UI. It draws edge to edge, blocks screenshots, gets the
 * TavixoState view model and wraps TavixoScreen in a Material theme. The theme's primary color
 * comes from the session's branding when that color is usable. Headings and body text use the
 * bundled Manrope font.
 */
package mx.com.zenranor.tavixo

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Impide capturas de pantalla y la vista previa en aplicaciones recientes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // ViewModelProvider scoped to this activity returns the same TavixoState across
        // configuration changes, so its state survives rotation.
        val model = ViewModelProvider(this)[TavixoState::class.java]
        setContent {
            val primary = model.session?.brand?.optional("primary")
            // Only a #RRGGBB string is parsed, and colors brighter than luminance 0.183 are
            // dropped. No branding, a bad format or a light color all fall back to Terracotta,
            // since onPrimary is always white.
            val brand = primary?.takeIf { it.matches(Regex("#[0-9A-Fa-f]{6}")) }
                ?.let { Color(android.graphics.Color.parseColor(it)) }
                ?.takeIf { it.luminance() <= 0.183f }
                ?: Terracotta
            val manrope = FontFamily(Font(R.font.manrope))
            val base = Typography()
            // Only these four styles switch to Manrope; every other style keeps the defaults of
            // Typography().
            val tavixoType = base.copy(
                headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold, fontFamily = manrope),
                titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = manrope),
                bodyLarge = base.bodyLarge.copy(fontFamily = manrope),
                bodyMedium = base.bodyMedium.copy(fontFamily = manrope),
            )
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = brand, onPrimary = Color.White, background = Cream,
                    surface = Cream, onSurface = Ink,
                ),
                typography = tavixoType,
            ) { Surface(Modifier.fillMaxSize()) { TavixoScreen(model) } }
        }
    }
}
