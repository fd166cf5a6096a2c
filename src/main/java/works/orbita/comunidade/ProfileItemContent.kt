/*
 * Renders the profile section of a lazy list: a summary card, editable name and headline fields,
 * the fonts and cosmetics the user owns, and a logout button. The name and headline live in
 * MutableState holders passed in by the caller, so typing writes straight into them and the save
 * button reads their current values when clicked. Saving, equipping and logout are all handed to
 * the view model. Everything else shown comes from the OrbitaUiState given at construction.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

/**
 * Because the caller supplies displayName and headline as MutableState, edits made here are
 * visible to anything else holding the same holders.
 */
class ProfileItemContent(
    private val displayName: MutableState<String>,
    private val headline: MutableState<String>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
        shape = RoundedCornerShape(24.dp)
    ) { ProfileCardContent(state = state) }
    Text("IDENTIDADE", Modifier.padding(top = 28.dp, bottom = 10.dp), color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
    OrbitaField(displayName.value, { displayName.value = it }, "Nome de exibição", KeyboardType.Text)
    Spacer(Modifier.height(12.dp))
    OrbitaField(headline.value, { headline.value = it }, "Recado", KeyboardType.Text)
    // Sends the field values as they are at click time, not as they were when the screen was
    // built. The button stays disabled while state.isSaving is true.
    Button(
        onClick = { model.updateProfile(displayName.value, headline.value) },
        enabled = !state.isSaving,
        modifier = Modifier.fillMaxWidth().height(52.dp).padding(top = 14.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime, contentColor = Color.Black)
    ) { Text("Salvar perfil", fontWeight = FontWeight.Black) }
    // Only owned fonts are listed. If there are none, the header is skipped too. Tapping a row
    // calls equipFont even when that font is already equipped.
    val ownedFonts = state.fonts.filter { it.owned }
    if (ownedFonts.isNotEmpty()) {
        Text("SUAS FONTES", Modifier.padding(top = 28.dp, bottom = 8.dp), color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        ownedFonts.forEach { font -> OwnedItemRow(font.displayName, font.description, font.equipped, onClick = { model.equipFont(font) }); Spacer(Modifier.height(8.dp)) }
    }
    val ownedCosmetics = state.cosmetics.filter { it.owned }
    if (ownedCosmetics.isNotEmpty()) {
        Text("VISUAIS DO PERFIL", Modifier.padding(top = 22.dp, bottom = 8.dp), color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        // Cosmetic rows also get a tint, parsed from the accentColor string of each item.
        ownedCosmetics.forEach { item -> OwnedItemRow(item.displayName, item.description, item.equipped, parseOrbitaColor(item.accentColor), { model.equipCosmetic(item) }); Spacer(Modifier.height(8.dp)) }
    }
    OutlinedButton(
        onClick = model::logout,
        modifier = Modifier.fillMaxWidth().height(52.dp).padding(top = 18.dp),
        shape = RoundedCornerShape(14.dp)
    ) { Text("Encerrar sessão") }
    }
}

@Composable
private fun ProfileCardContent(state: OrbitaUiState) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(state.profile, 64.dp)
        Column(Modifier.padding(start = 14.dp)) {
            // The placeholder text is shown when the profile is null or when its displayName is
            // null. The headline below falls back in the same way.
            Text(state.profile?.displayName ?: "Membro Órbita", fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(state.profile?.headline ?: "Disponível", color = OrbitaMuted, fontSize = 12.sp)
        }
    }
}
