/*
 * Labels the mode toggle from joining, read on each recomposition: true offers inviting someone,
 * false offers entering with an invite.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CommunityInvitationJoinLabel(
    private val joining: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (joining.value) "Quero convidar alguém" else "Tenho um convite para entrar")
    }
}
