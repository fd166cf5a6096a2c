/*
 * Builds the column that fills a legal document card, stacking title, version line, optional
 * summary and full content from top to bottom, and skips the summary when it is blank.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card body for one legal document. It returns the Compose content lambda type so the result can
 * be passed directly as a Card's content.
 */
internal fun LegalDocumentCardContent(
    document: LegalDocument
): @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(17.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heaviest weight and largest size mark the title as the card's heading.
                Text(
                    text = document.title,
                    fontWeight = FontWeight.Black,
                    fontSize = 18.sp
                )
                // The version is placed after a fixed prefix and shown in the accent color at a
                // small size just under the title.
                Text(
                    text = "Versao ${document.version}",
                    color = OrbitaLime,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // Blank summaries, including whitespace-only ones, are left out entirely, so no
                // empty 12dp gap appears between the version and the content.
                if (document.summary.isNotBlank()) {
                    Text(
                        text = document.summary,
                        color = Color(0xFFD7DBE5),
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
                // The full text is always shown, and its top padding separates it from the
                // summary, or from the version line when the summary is left out.
                Text(
                    text = document.content,
                    color = Color(0xFFBFC5D2),
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 14.dp)
                )
            }
}
