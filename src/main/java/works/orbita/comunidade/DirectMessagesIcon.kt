/*
 * Holds a reusable composable lambda that draws the outlined chat bubble icon, with a content
 * description that accessibility services can announce.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object DirectMessagesIcon {
  val content: @Composable () -> Unit = { Icon(Icons.Default.ChatBubbleOutline, contentDescription = "Mensagens diretas") }
}
