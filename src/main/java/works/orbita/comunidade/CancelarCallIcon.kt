/*
 * Draws the filled CallEnd icon tinted OrbitaDanger, with the content description "Cancelar" so
 * that accessibility services can announce it.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun CancelarCallIcon() {
    Icon(
        Icons.Default.CallEnd,
        contentDescription = "Cancelar",
        tint = OrbitaDanger
    )
}
