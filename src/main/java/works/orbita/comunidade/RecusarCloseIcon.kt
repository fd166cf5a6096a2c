/*
 * Draws the filled Close icon, labelled "Recusar", with no explicit tint, so it uses Icon's
 * default content color. It is internal rather than private, so other files in the module can use
 * it.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun RecusarCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Recusar")
}
