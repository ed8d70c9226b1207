/*
 * Pieces shared by the Compose screens: the brand colours, amounts in pesos, a card and a text
 * field.
 */
package mx.com.zenranor.tavixo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Gives the screens shared brand colours, a peso formatter and two wrappers around Material 3
 * components. Terracotta is read from a colour resource, so it can only be read during
 * composition, while Cream and Ink are fixed ARGB constants. money works only on whole cents with
 * Long division and remainder, so no floating-point rounding reaches the text. Tile and Field fix
 * full width, padding and spacing, so every screen lays them out alike.
 */
val Terracotta: Color @Composable get() = colorResource(R.color.tavixo_terracotta)
val Cream = Color(0xFFFBF5EE)
val Ink = Color(0xFF2B211C)

/** Pesos from cents with integer math only: -123456 gives "-$1,234.56". */
fun money(cents: Long): String {
    // The sign is kept apart from the digits: -123456 gives absolute 123456, then 1234 pesos and
    // 56 cents, and the minus is written before the dollar sign.
    val absolute = Math.abs(cents)
    // Locale.US fixes the grouping comma and the decimal point, and %02d pads the cents, so 5
    // cents prints as ".05".
    return String.format(Locale.US, "%s$%,d.%02d", if (cents < 0) "-" else "", absolute / 100, absolute % 100)
}

/** A card holding a column. */
@Composable
fun Tile(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // The caller's content runs in this Column's scope, so its children sit 8dp apart inside
        // 16dp of padding.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A one-line text field; KeyboardType.Password also hides what is typed. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // Masking depends only on the keyboard type: with KeyboardType.Password the text is masked,
    // and with any other type it is shown as typed.
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
