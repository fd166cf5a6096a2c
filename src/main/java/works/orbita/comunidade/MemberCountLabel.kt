/*
 * Shows the member count header for a lazy list, based on the size of the given list.
 */
package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemberCountLabel(
    private val sorted: List<ServerMember>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        with(lazyItemScope) {
            // Adds the plural S unless there is exactly one member: a size of 1 gives 1 MEMBRO, 0
            // gives 0 MEMBROS and 5 gives 5 MEMBROS.
            Text(
                "${sorted.size} MEMBRO${if (sorted.size == 1) "" else "S"}",
                color = OrbitaLime,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.4.sp,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
    }
}
