/*
 * Compose building blocks for the community app: a shared palette, a centered empty-state
 * placeholder, an event-date formatter, a profile editing screen and a tappable item row.
 * ProfileScreen reads account and profile data from OrbitaUiState and sends saves and logout to
 * OrbitaViewModel. The typed name and headline stay local drafts until Save is pressed. The other
 * pieces are stateless and take their content as parameters.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * OrbitaLime is the accent for the empty-state badge and for filled checkboxes,
 * OrbitaSurfaceRaised is the card fill in OwnedItemRow, and OrbitaMuted is used for secondary text
 * and icons.
 */
private val OrbitaLime = Color(0xFFB9FF35)

private val OrbitaSurfaceRaised = Color(0xFF191D27)

private val OrbitaMuted = Color(0xFF929AAD)

/**
 * Fills the available space and centers a round badge, a bold title and a muted body below it; the
 * body is cut to three lines so long text cannot push the layout.
 */
@Composable
private fun EmptyState(icon: ImageVector, title: String, body: String) {
  Column(
    Modifier.fillMaxSize().padding(30.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(
      Modifier
        .size(86.dp)
        .clip(CircleShape)
        .background(OrbitaLime.copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center
    ) {
      // A null content description marks the icon as decorative for accessibility services.
      Icon(icon, null, Modifier.size(42.dp), tint = OrbitaLime)
    }
    Text(title, modifier = Modifier.padding(top = 18.dp), fontSize = 22.sp, fontWeight = FontWeight.Black)
    Text(
      body,
      modifier = Modifier.padding(top = 7.dp),
      color = OrbitaMuted,
      fontSize = 13.sp,
      maxLines = 3
    )
  }
}

/**
 * Parses an ISO-8601 instant, moves it into the device time zone and formats it with Brazilian
 * Portuguese weekday and month abbreviations and 24-hour time, then uppercases the result. Any
 * failure, such as a string without a zone offset, is caught by runCatching, and the raw input is
 * returned unchanged.
 */
private fun formatEventDate(raw: String): String = runCatching {
  Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE, dd 'de' MMM • HH:mm", Locale.forLanguageTag("pt-BR"))).uppercase()
}.getOrDefault(raw)

@Composable
private fun ProfileScreen(state: OrbitaUiState, model: OrbitaViewModel) {
  // The draft is keyed on profile id and stored name, so it resets when another profile loads or
  // the saved name changes; otherwise typed text survives recomposition. A null profile gives an
  // empty field.
  var name by remember(state.profile?.id, state.profile?.displayName) { mutableStateOf(state.profile?.displayName.orEmpty()) }
  var headline by remember(state.profile?.id, state.profile?.headline) { mutableStateOf(state.profile?.headline.orEmpty()) }
  // imePadding keeps the text fields above the on-screen keyboard.
  LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(20.dp, 18.dp)) {
    item {
      Text("Meu perfil", fontSize = 28.sp, fontWeight = FontWeight.Black)
      Text(state.account?.email.orEmpty(), color = OrbitaMuted, fontSize = 12.sp)
      UtilityCard(Modifier.padding(top = 18.dp)) {
        OutlinedTextField(
          value = name,
          onValueChange = { name = it },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(16.dp),
          label = { Text("Nome") },
          singleLine = true
        )
        OutlinedTextField(
          value = headline,
          onValueChange = { headline = it },
          modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
          shape = RoundedCornerShape(16.dp),
          label = { Text("Especialidade ou headline") },
          minLines = 3,
          maxLines = 5
        )
        Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          Button(
            onClick = { model.saveProfile(name, headline) },
            enabled = !state.isSaving,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(15.dp),
            contentPadding = PaddingValues(0.dp, 14.dp)
          ) {
            // The spinner takes the label's place during a save, so the button keeps its size.
            if (state.isSaving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Salvar", fontWeight = FontWeight.Bold)
          }
          OutlinedButton(
            onClick = { model.logout() },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(15.dp),
            contentPadding = PaddingValues(0.dp, 14.dp)
          ) {
            Icon(Icons.Rounded.Logout, null, Modifier.size(16.dp), OrbitaMuted)
            Text("Sair", modifier = Modifier.padding(start = 6.dp), color = OrbitaMuted, fontWeight = FontWeight.Bold)
          }
        }
      }
    }
  }
}

/**
 * The whole row calls onClick. The leading square is filled with color and shows a check only when
 * complete, and is a faint white otherwise. A null or blank subtitle is left out entirely.
 */
@Composable
private fun OwnedItemRow(title: String, subtitle: String?, complete: Boolean, color: Color = OrbitaLime, onClick: () -> Unit) {
  Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised)) {
    // clickable comes before padding, so the touch area and ripple also cover the padded edges.
    Row(Modifier.clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Box(
        Modifier
          .size(22.dp)
          .clip(RoundedCornerShape(6.dp))
          .background(if (complete) color else Color.White.copy(alpha = .06f)),
        contentAlignment = Alignment.Center
      ) {
        if (complete) Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), tint = Color.Black)
      }
      Column(Modifier.weight(1f)) {
        Text(title, fontWeight = FontWeight.Black)
        if (!subtitle.isNullOrBlank()) {
          Text(
            subtitle,
            color = OrbitaMuted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
      Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), OrbitaMuted)
    }
  }
}
