package works.orbita.comunidade

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

private val OrbitaLime = Color(0xFFB9FF35)

private val OrbitaSurfaceRaised = Color(0xFF191D27)

private val OrbitaMuted = Color(0xFF929AAD)

// Card for a ringing direct call, with accept and decline actions for the callee
// and a cancel action for the caller.
@Composable
private fun DirectCallNotice(state: OrbitaUiState, model: OrbitaViewModel, modifier: Modifier = Modifier) {
    val call = state.directCall ?: return
    if (call.status != "ringing") return
    val context = LocalContext.current
    val incoming = call.calleeId == state.session?.userId
    val peerId = if (incoming) call.callerId else call.calleeId
    val peer = state.socialProfiles.firstOrNull { it.id == peerId }
    val micRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.directCallAction("accept")
    }
    Card(modifier = modifier.padding(12.dp).fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised)) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(profile = peer, size = 48.dp)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(text = if (incoming) "CHAMADA RECEBIDA" else "CHAMANDO", color = OrbitaLime, fontSize = 10.sp, fontWeight = FontWeight.Black)
                Text(text = peer?.displayName ?: "Amizade da \u00c3\u201crbita", fontWeight = FontWeight.Bold, maxLines = 1)
                Text(text = if (call.kind == "video") "Videochamada" else "Chamada de voz", color = OrbitaMuted, fontSize = 11.sp)
            }
            if (incoming) {
                IconButton(onClick = { model.directCallAction("decline") }) { Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Recusar chamada") }
                // Accepting needs the microphone; ask for it first when it is not granted yet.
                IconButton(onClick = { if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.directCallAction("accept") else micRequest.launch(Manifest.permission.RECORD_AUDIO) }) { Icon(imageVector = Icons.Default.Call, contentDescription = "Aceitar chamada") }
            } else IconButton(onClick = { model.directCallAction("cancel") }) { Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Cancelar chamada") }
        }
    }
}
