/*
 * Renders a full-screen gate that lists the pending legal documents from OrbitaUiState and sends
 * acceptance to OrbitaViewModel.acceptTerms. The accept button is enabled only while the list is
 * scrolled so that its last row is visible and no acceptance is already in progress. The button's
 * label and spinner follow the same two flags. Apart from the list scroll position, the gate holds
 * no state, so what happens after the tap depends on the model and the state it emits.
 */
package works.orbita.comunidade

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * Palette for the gate; the lime accent is also used at low alpha behind the lock icon and the
 * kind badge.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaBackground = Color(0xFF090B11)

private val OrbitaMuted = Color(0xFF929AAD)

/**
 * Modal bloqueante que mostra os documentos legais pendentes, exige que o
 * usuário role até o fim deles e bloqueia o botão "lime" até o fim da rolagem
 * ser detectado.
 */
@Composable
private fun LegalTermsGate(state: OrbitaUiState, model: OrbitaViewModel) {
    // One scroll state drives both the LazyColumn and the read check, so both must stay bound to
    // this same instance.
    val scrollState = androidx.compose.foundation.lazy.rememberLazyListState()
    // The derived state is rebuilt whenever the document list changes, but this does not reset the
    // scroll position. The value is not latched: scrolling back up makes it false again.
    val readEverything by remember(state.pendingLegalDocuments) {
        derivedStateOf {
            val layoutInfo = scrollState.layoutInfo
            // Falls back to -1 when nothing is laid out, so the comparison below cannot match.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val totalItems = layoutInfo.totalItemsCount
            // The list always ends with one note row after the documents, so with 3 documents
            // totalItems is 4 and index 3 must be on screen. Before the first layout totalItems is
            // 0 and the result is false. With no documents, the lone note row counts, and the
            // result turns true once it is shown.
            totalItems > 0 && lastVisibleIndex == totalItems - 1
        }
    }

    // zIndex 20 draws the gate above lower-indexed siblings in the same parent, and the nearly
    // opaque background hides what lies beneath.
    Surface(modifier = Modifier.fillMaxSize().zIndex(20f), color = OrbitaBackground.copy(alpha = 0.985f)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(OrbitaLime.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = OrbitaLime)
                }
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        "TERMOS DE RESPONSABILIDADE",
                        color = OrbitaLime,
                        fontWeight = FontWeight.Black,
                        fontSize = 11.sp,
                        letterSpacing = 1.2.sp,
                    )
                    Text(
                        state.activeServer?.name ?: "Comunidade Orbita",
                        fontWeight = FontWeight.Black,
                        fontSize = 20.sp,
                    )
                }
            }
            Text(
                "Leia todos os documentos abaixo. O acesso so sera liberado ao chegar ao final e aceitar.",
                modifier = Modifier.padding(vertical = 14.dp),
                color = OrbitaMuted,
                fontSize = 12.sp,
            )
            // weight(1f) gives the list the height left between the header and the button. This
            // keeps the button pinned at the bottom and gives the lazy list a bounded height.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Lazy list keys must be unique, so each pending document needs a distinct id
                // within the list.
                items(state.pendingLegalDocuments, key = { it.id }) { doc ->
                    Surface(
                        color = OrbitaPanel,
                        contentColor = Color.White,
                        border = BorderStroke(1.dp, OrbitaLine),
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A null kind falls back to the default badge label; otherwise it
                                // is uppercased using the device's default locale.
                                Text(
                                    doc.documentKind?.uppercase(java.util.Locale.getDefault()) ?: "TERMOS",
                                    color = OrbitaLime,
                                    fontWeight = FontWeight.Black,
                                    fontSize = 10.sp,
                                    modifier = Modifier
                                        .background(OrbitaLime.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(doc.title, fontWeight = FontWeight.Black, fontSize = 17.sp)
                            }
                            Spacer(Modifier.height(10.dp))
                            // Lets the user select and copy the document body.
                            SelectionContainer {
                                Text(
                                    doc.body,
                                    color = OrbitaMuted,
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                        }
                    }
                }
                // This trailing row is the end marker the read check waits for. Without it,
                // acceptance would unlock as soon as the top of the last document came into view.
                item {
                    Text(
                        "Fim do documento. Role alem para liberar o botao de aceite.",
                        modifier = Modifier.padding(vertical = 18.dp).fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        color = OrbitaMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            // Also false while a previous tap is still being processed, which keeps acceptTerms
            // from being called again during that time.
            val canAccept = readEverything && !state.acceptingTerms
            // Padding comes after height in the chain, so of the 54 dp slot, 10 dp is a gap above
            // and the visible button is 44 dp tall.
            Button(
                onClick = { model.acceptTerms() },
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(top = 10.dp),
                enabled = canAccept,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime, contentColor = Color.Black),
            ) {
                // The spinner replaces the label while acceptance is in progress, and the button
                // stays disabled meanwhile.
                if (state.acceptingTerms) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.Black,
                    )
                } else {
                    // The label tells the user why the button is disabled until the end of the
                    // list is reached.
                    Text(
                        if (!readEverything) "ROLE ATE O FINAL PARA ACEITAR" else "ACEITO E ENTRAR",
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp,
                        letterSpacing = 0.8.sp,
                    )
                }
            }
        }
    }
}
