/*
 * Shows a category's name as an uppercase bold heading in a lazy list item, with more top padding
 * than bottom to set it apart from the rows above.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CategoryTitle(private val category: OrbitaCategory) {
    /**
     * Needs a LazyItemScope receiver, so it can only be called inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Text(
        text = category.name.uppercase(),
        modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 18.dp, bottom = 7.dp),
        color = OrbitaMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
