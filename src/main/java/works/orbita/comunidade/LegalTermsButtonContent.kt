/*
 * Supplies the accept button's inner row: a spinner while acceptance is in progress, otherwise a
 * label that depends on whether the terms were scrolled to the end.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * readToEnd is passed as State and read inside the lambda, so a change to its value recomposes the
 * label.
 */
internal fun LegalTermsButtonContent(
    state: OrbitaUiState,
    readToEnd: State<Boolean>
): @Composable RowScope.() -> Unit = {
            if (state.acceptingTerms) {
                // acceptingTerms takes priority, so while it is true the spinner replaces the
                // label whatever readToEnd holds.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.Black,
                    strokeWidth = 2.dp
                )
            } else {
                // The accept label only appears once the user has scrolled to the end of the terms
                Text(
                    if (readToEnd.value) {
                        "LI E ACEITO OS TERMOS"
                    } else {
                        "ROLE ATE O FINAL PARA ACEITAR"
                    },
                    fontWeight = FontWeight.Black
                )
            }
}
