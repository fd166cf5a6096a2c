/*
 * Draws the filled Call icon tinted OrbitaLime, with the content description "Atender" so that
 * screen readers announce it.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun AtenderCallIcon() {
    Icon(
        Icons.Default.Call,
        contentDescription = "Atender",
        tint = OrbitaLime
    )
}
