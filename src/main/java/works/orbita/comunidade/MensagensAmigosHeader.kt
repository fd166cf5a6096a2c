/*
 * Renders a two-line section header: a small, letter-spaced lime caption above a large title in
 * the heaviest font weight. It is a LazyItemScope extension, so it is called from inside a lazy
 * list item.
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

@Composable
private fun LazyItemScope.MensagensAmigosHeader() {
    Text("MENSAGENS E AMIGOS", color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.3.sp)
    // The top padding sets the title apart from the caption, and the bottom padding leaves space
    // before the content that follows.
    Text(
        "Converse e ligue sem sair da Órbita",
        modifier = Modifier.padding(top = 5.dp, bottom = 12.dp),
        fontSize = 22.sp,
        fontWeight = FontWeight.Black
    )
}
