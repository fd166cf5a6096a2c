package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ActivityContent(
    private val state: OrbitaUiState,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        // The lime tint and the EM JOGO label both depend on activitySession being non-null, so
        // they always change together.
        Icon(Icons.Default.SportsEsports, null, tint = if (state.activitySession != null) OrbitaLime else Color.White)
        Spacer(Modifier.width(7.dp))
        Text(if (state.activitySession == null) "ATIVIDADES" else "EM JOGO", fontWeight = FontWeight.Bold)
    }
}
