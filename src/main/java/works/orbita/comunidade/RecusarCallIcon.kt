/*
 * Draws the filled CallEnd icon tinted OrbitaDanger, described as "Recusar". It matches
 * CancelarCallIcon except for this label.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun RecusarCallIcon() {
    Icon(
        Icons.Default.CallEnd,
        contentDescription = "Recusar",
        tint = OrbitaDanger
    )
}
