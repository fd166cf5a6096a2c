/*
 * Renders the list entry at a given index as a rounded raised card whose body comes from
 * LegalDocumentCardContent.
 */
package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each element of items must be a LegalDocument and the index must be in range; otherwise the cast
 * or lookup throws.
 */
internal fun LegalDocumentItem(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
            val document = items[index] as LegalDocument
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = OrbitaSurfaceRaised
                ),
                content = LegalDocumentCardContent(document = document)
            )
}
