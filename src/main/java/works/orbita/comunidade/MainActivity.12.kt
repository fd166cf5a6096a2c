/*
 * Draws the voice-room screen and two server-management screens with Jetpack Compose. It reads
 * state objects and sends every user action to OrbitaViewModel. VoiceChannelScreen first works out
 * whether the live call belongs to the channel being viewed. If it does not, only a join prompt is
 * drawn; if it does, the screen shows the video strip, participant cards, push-to-talk controls
 * and action buttons. Microphone, camera and screen-capture consent go through activity-result
 * launchers whose callbacks call the model only on success. ModerationScreen and AdminScreen show
 * their content only to the server owner or to members holding certain permissions.
 */
package works.orbita.comunidade

import android.Manifest
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.PresentToAll
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Shared palette for the three screens; lighter tints of OrbitaLime are made with copy(alpha =
 * ...) rather than with separate constants.
 */
val OrbitaLime = Color(0xFFB9FF35)
val OrbitaSurfaceRaised = Color(0xFF191D27)
val OrbitaMuted = Color(0xFF929AAD)
val OrbitaDanger = Color(0xFFFF5C75)

/**
 * Renders the voice room for state.activeChannel. All call control goes through model; this
 * composable itself holds only the UI flags for the two sheets and the poker view.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VoiceChannelScreen(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
) {
    val context = LocalContext.current
    val channel = state.activeChannel
    // True only when the voice room is in this channel and is either connected or still
    // connecting. Being connected in another channel's room leaves it false, so this screen shows
    // the join prompt with the switch label instead of the call controls.
    val activeHere = voiceState.channelId == channel?.id &&
        (voiceState.connected || voiceState.connecting)
    // Keyed on the channel id, so moving from one channel to another recreates these three flags
    // as false, and a sheet left open in the old channel does not reappear in the new one.
    var audioOutputsOpen by remember(channel?.id) { mutableStateOf(false) }
    var activitiesOpen by remember(channel?.id) { mutableStateOf(false) }
    var pokerOpen by remember(channel?.id) { mutableStateOf(false) }
    // Null when no listed output has the selected id; the header icon then falls back to the
    // generic volume icon through the null branch of its when.
    val selectedOutput =
        voiceState.audioOutputs.find { it.id == voiceState.selectedAudioOutputId }
    // The join and camera callbacks act only on a grant; a denial does nothing and shows no
    // message.
    val audioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) model.joinVoice()
    }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) model.toggleCamera()
    }
    // Receives the result of the system screen-capture consent; only a result that carries a data
    // Intent reaches startScreenShare, so a result without data starts nothing.
    val screenPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        result.data?.let { model.startScreenShare(it) }
    }

    // Joins right away when the microphone is already allowed, otherwise asks for it first.
    fun requestJoin() {
        // Checking first means the system dialog is not shown on every tap once the microphone is
        // granted; the launcher callback above covers the first grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.joinVoice()
        } else {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Both the flag and activeHere must hold. If the call drops while the sheet is open, the sheet
    // disappears but the flag stays true, so the sheet comes back if the call becomes active here
    // again on the same channel.
    if (audioOutputsOpen && activeHere) {
        ModalBottomSheet(
            onDismissRequest = { audioOutputsOpen = false },
            containerColor = OrbitaSurfaceRaised,
            contentColor = Color.White,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
            ) {
                Text(
                    "Selecionar saída de áudio",
                    fontWeight = FontWeight.Black,
                    fontSize = 20.sp,
                )
                Text(
                    "Escolha onde você quer ouvir a conversa desta sala.",
                    color = OrbitaMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 5.dp, bottom = 14.dp),
                )
                // One row per output reported by voiceState; the selected row gets a faint lime
                // background and a lime icon.
                voiceState.audioOutputs.forEach { output ->
                    val selected = output.id == voiceState.selectedAudioOutputId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                if (selected) OrbitaLime.copy(alpha = 0.1f)
                                else Color.Transparent,
                            )
                            .clickable {
                                // Tapping the row and tapping its radio button do the same thing:
                                // select the output, then close the sheet.
                                model.selectAudioOutput(output.id)
                                audioOutputsOpen = false
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // WIRED_HEADSET and USB share the headphones icon. The header button
                        // repeats this mapping and also maps a missing selection to the volume
                        // icon.
                        Icon(
                            when (output.kind) {
                                AudioOutputKind.PHONE ->
                                    Icons.Default.PhoneInTalk
                                AudioOutputKind.SPEAKER ->
                                    Icons.Default.SpeakerPhone
                                AudioOutputKind.BLUETOOTH ->
                                    Icons.Default.BluetoothAudio
                                AudioOutputKind.WIRED_HEADSET,
                                AudioOutputKind.USB,
                                -> Icons.Default.Headphones
                                AudioOutputKind.OTHER ->
                                    Icons.AutoMirrored.Filled.VolumeUp
                            },
                            null,
                            Modifier.size(26.dp),
                            tint = if (selected) OrbitaLime else Color.White,
                        )
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(start = 13.dp),
                        ) {
                            Text(
                                output.name,
                                fontWeight = FontWeight.Bold,
                            )
                            // The detail line is left out entirely when detail is null, so rows
                            // without detail are shorter.
                            output.detail?.let {
                                Text(
                                    it,
                                    color = OrbitaMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                        RadioButton(
                            selected = selected,
                            onClick = {
                                model.selectAudioOutput(output.id)
                                audioOutputsOpen = false
                            },
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
    // The activity sheet hands over to the poker view through onPoker, which closes the sheet
    // before setting pokerOpen, so the two are never shown together.
    if (activitiesOpen && activeHere) {
        ModalBottomSheet(
            onDismissRequest = { activitiesOpen = false },
            containerColor = OrbitaSurfaceRaised,
            contentColor = Color.White,
        ) {
            VoiceActivitySheet(
                state = state,
                model = model,
                onPoker = {
                    activitiesOpen = false
                    pokerOpen = true
                },
            )
        }
    }
    // The poker view needs both a session and a channel; if either is missing it is not shown,
    // even while pokerOpen is true.
    state.session?.let { session ->
        channel?.let { room ->
            if (pokerOpen && activeHere) {
                PokerScreen(
                    session = session,
                    channelId = room.id,
                    onClose = {
                        pokerOpen = false
                    },
                )
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header row holding the call icon, the status text and, only during an active call here,
        // the audio-output picker.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(OrbitaLime.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Call,
                    null,
                    Modifier.size(27.dp),
                    tint = OrbitaLime,
                )
            }
            Column(
                Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                // Status text comes from voiceRoomStatusText for this channel id. It is bold and
                // white only when the call is active here, and muted otherwise.
                Text(
                    voiceRoomStatusText(voiceState, channel?.id),
                    maxLines = 2,
                    color = if (activeHere) Color.White else OrbitaMuted,
                    fontSize = 14.sp,
                    fontWeight = if (activeHere) FontWeight.Bold else FontWeight.Normal,
                )
            }
            // The output picker is shown only during an active call here. It is disabled while the
            // output list is empty, so the sheet never opens with no rows.
            if (activeHere) {
                IconButton(
                    onClick = { audioOutputsOpen = true },
                    enabled = voiceState.audioOutputs.isNotEmpty(),
                ) {
                    Icon(
                        when (selectedOutput?.kind) {
                            AudioOutputKind.PHONE ->
                                Icons.Default.PhoneInTalk
                            AudioOutputKind.SPEAKER ->
                                Icons.Default.SpeakerPhone
                            AudioOutputKind.BLUETOOTH ->
                                Icons.Default.BluetoothAudio
                            AudioOutputKind.WIRED_HEADSET,
                            AudioOutputKind.USB,
                            -> Icons.Default.Headphones
                            AudioOutputKind.OTHER,
                            null,
                            -> Icons.AutoMirrored.Filled.VolumeUp
                        },
                        contentDescription = "Selecionar saída de áudio",
                        Modifier.size(27.dp),
                        tint = OrbitaLime,
                    )
                }
            }
        }
        // Errors appear whether or not the call is active here, so they show above both the join
        // prompt and the call view.
        voiceState.error?.let {
            Text(
                it,
                color = OrbitaDanger,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // When the call is not here, only the join prompt below is drawn.
        if (!activeHere) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(94.dp)
                        .clip(CircleShape)
                        .background(OrbitaLime.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Groups,
                        null,
                        Modifier.size(46.dp),
                        tint = OrbitaLime,
                    )
                }
                Text(
                    "Entre na conversa",
                    fontWeight = FontWeight.Black,
                    fontSize = 23.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
                Text(
                    "O áudio continua ativo mesmo ao navegar por outros canais.",
                    color = OrbitaMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 7.dp),
                )
                // The button goes through requestJoin, so the microphone permission is in place
                // before joinVoice is called.
                Button(
                    onClick = ::requestJoin,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OrbitaLime,
                    ),
                    modifier = Modifier
                        .padding(top = 22.dp)
                        .height(50.dp),
                ) {
                    Icon(Icons.Default.Call, null)
                    Spacer(Modifier.width(8.dp))
                    // Because activeHere is false at this point, connected being true means the
                    // room is connected in another channel, so the label offers to switch. For
                    // example, a call live in channel A viewed from channel B shows "MUDAR PARA
                    // ESTA SALA".
                    Text(
                        if (voiceState.connected) "MUDAR PARA ESTA SALA" else "ENTRAR NA SALA",
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // Column is an inline function, so this return leaves VoiceChannelScreen itself, and
            // nothing after the join prompt is composed.
            return
        }
        // The video strip appears only when at least one track exists. It then takes the flexible
        // height, and the participant grid below shrinks to fit its content.
        if (voiceState.videoTracks.isNotEmpty()) {
            // The renderer needs the application-wide voiceRoomManager, read from the
            // OrbitaApplication instance.
            val manager =
                (context.applicationContext as OrbitaApplication).voiceRoomManager
            LazyRow(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys join the user id and the source, so a user's screen tile and camera tile
                // get different keys and each keeps its own item state as the list changes.
                items(
                    voiceState.videoTracks.size,
                    key = {
                        "${voiceState.videoTracks[it].userId}:" +
                            voiceState.videoTracks[it].source
                    },
                ) { index ->
                    val video =
                        voiceState.videoTracks[index]
                    Card(
                        Modifier
                            .width(210.dp)
                            .height(132.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Black),
                    ) {
                        Box(Modifier.fillMaxSize()) {
                            // participantKey uses the same userId:source form as the list key, so
                            // each renderer is tied to exactly one tile.
                            VoiceRendererSurface(
                                track = video.track,
                                participantKey =
                                    "${video.userId}:${video.source}",
                                manager = manager,
                            )
                            // Any tile whose source is SCREEN is labelled with the fixed text "Sua
                            // tela" instead of the participant's name.
                            Text(
                                if (video.source == CameraSource.SCREEN) "Sua tela"
                                else video.name,
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 7.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
        // Takes the remaining height only when there is no video strip. Otherwise the LazyRow
        // holds the weight and this grid only wraps its cards.
        FlowRow(
            Modifier
                .then(if (voiceState.videoTracks.isEmpty()) Modifier.weight(1f) else Modifier)
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A speaking participant gets a 2 dp lime border with the same corner radius as the
            // card.
            voiceState.participants.forEach { participant ->
                Card(
                    Modifier
                        .width(156.dp)
                        .height(142.dp)
                        .then(
                            if (participant.speaking)
                                Modifier.border(
                                    2.dp,
                                    OrbitaLime,
                                    RoundedCornerShape(18.dp),
                                )
                            else Modifier,
                        ),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
                ) {
                    Column(
                        Modifier.padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Avatar(participant.name, participant.avatar, size = 56)
                        Text(
                            participant.name,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            if (participant.muted) {
                                Icon(Icons.Default.MicOff, null, Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                            }
                            // Muted takes priority over speaking in the text, but the colour and
                            // the border follow speaking alone. A participant flagged both muted
                            // and speaking therefore shows "Conectado · Mudo" in lime, with the
                            // border.
                            Text(
                                when {
                                    participant.muted -> "Conectado · Mudo"
                                    participant.speaking -> "Falando"
                                    else -> "Conectado"
                                },
                                color = if (participant.speaking) OrbitaLime else OrbitaMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "PUSH-TO-TALK",
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp,
                )
                Text(
                    "Segure para falar e solte para silenciar",
                    color = OrbitaMuted,
                    fontSize = 10.sp,
                )
            }
            // The switch only informs the model; the hold area below appears once the state comes
            // back with pushToTalk true.
            Switch(
                state.pushToTalk,
                onCheckedChange = { model.setPushToTalk(it) },
            )
        }
        if (state.pushToTalk) {
            // The tint and the text read voiceState.muted, so they show what the model reports
            // rather than the raw touch. pointerInput is keyed on Unit, so the gesture loop is not
            // restarted on recomposition.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        OrbitaLime.copy(
                            alpha = if (voiceState.muted) 0.12f else 0.28f,
                        ),
                    )
                    .border(1.dp, OrbitaLime, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) {
                        // Runs once per gesture. The first touch sets pressed to true, then events
                        // are read until no pointer remains down, and only then is pressed set to
                        // false. With two fingers down, the microphone stays open until the last
                        // one lifts.
                        awaitEachGesture {
                            awaitFirstDown()
                            model.setPushToTalkPressed(true)
                            do {
                                val event = awaitPointerEvent()
                            } while (
                                event.changes.any { it.pressed }
                            )
                            model.setPushToTalkPressed(false)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (voiceState.muted) "SEGURE PARA FALAR" else "FALANDO...",
                    color = OrbitaLime,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        FlowRow(
            Modifier.padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled while push-to-talk is on, which leaves the hold area as the only control
            // shown that changes the microphone.
            OutlinedButton(
                { model.toggleMute() },
                Modifier.height(52.dp),
                enabled = !state.pushToTalk,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        if (voiceState.muted) Icons.Default.MicOff else Icons.Default.Mic,
                        null,
                    )
                    Text(
                        if (voiceState.muted) "Ligar" else "Mudo",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // Same check-then-request pattern as requestJoin; after a grant, the camera
                    // launcher's callback toggles the camera.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        model.toggleCamera()
                    } else {
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Videocam, null)
                    // The label reads "Câmera" while the camera is open and "Vídeo" otherwise.
                    Text(
                        if (voiceState.cameraOpen) "Câmera" else "Vídeo",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // With no screen track, the button starts the system consent flow through
                    // MediaProjectionManager and the screenPermission callback completes it. With
                    // a track, it stops sharing directly.
                    if (voiceState.screenTrack == null) {
                        val projectionManager =
                            context.getSystemService(MediaProjectionManager::class.java)
                        screenPermission.launch(
                            projectionManager.createScreenCaptureIntent(),
                        )
                    } else {
                        model.stopScreenShare()
                    }
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.PresentToAll, null)
                    Text(
                        if (voiceState.screenTrack == null) "Tela" else "Parar",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // This only sets the flag; the sheet itself shows only while the call is
                    // active here.
                    activitiesOpen = true
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.EmojiEmotions, null)
                    // The label depends on session.proEnabled; a missing session counts as not
                    // enabled, so it reads "Atividades".
                    Text(
                        if (state.session?.proEnabled == true) "Poker" else "Atividades",
                        fontSize = 9.sp,
                    )
                }
            }
            // Leaving goes straight to the model with no confirmation step.
            Button(
                { model.leaveVoice() },
                Modifier.height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OrbitaDanger),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.CallEnd, null)
                    Text("Sair", fontSize = 9.sp)
                }
            }
        }
    }
}

/**
 * Lets the owner, or a member with ban, manage-server or administrator permission, kick, ban or
 * unban by login and toggle role tags on members of the active server.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ModerationScreen(
    state: OrbitaUiState,
    model: OrbitaViewModel,
    myId: String?,
    onBack: () -> Unit,
) {
    // Not keyed, so the typed login and reason survive while this screen stays composed, including
    // across changes of the active server.
    var login by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    val selectedServer = state.activeServer
    val isOwner =
        selectedServer != null && selectedServer.ownerId == myId
    // orEmpty makes a missing server or permission set count as an empty set. With no server,
    // isOwner is false as well, so canManage is false.
    val canManage =
        isOwner || selectedServer?.myPermissions.orEmpty().containsAny(
            Permissions.BAN_MEMBERS,
            Permissions.MANAGE_SERVER,
            Permissions.ADMINISTRATOR,
        )
    Scaffold(
        containerColor = Color.Unspecified,
        topBar = {
            TopAppBar(
                title = { Text("Moderação") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (!canManage) {
                Text("Você não tem permissão de moderação neste servidor.")
            } else {
                OutlinedTextField(
                    login,
                    { login = it },
                    label = { Text("@login") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    reason,
                    { reason = it },
                    label = { Text("Motivo") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank reason is sent as null. Kick and ban send the login exactly as
                    // typed, and unban takes no reason.
                    Button(
                        onClick = { model.adminKick(login, reason.ifBlank { null }) },
                    ) { Text("Expulsar") }
                    Button(
                        onClick = { model.adminBan(login, reason.ifBlank { null }) },
                        colors = ButtonDefaults.buttonColors(containerColor = OrbitaDanger),
                    ) { Text("Banir") }
                    TextButton(onClick = { model.adminUnban(login) }) {
                        Text("Desbanir")
                    }
                }
                // The everyone role is skipped. Each other role gets a heading and a row of chips
                // covering every member in state.members.
                selectedServer?.roles?.filterNot { it.everyone }?.forEach { role ->
                    Text(
                        "Tag de cargo: ${role.name}",
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A chip is checked only when the member belongs to this server and holds
                        // the role id. Tapping sends the opposite value, so a checked member is
                        // sent false, which asks to remove the role.
                        state.members.forEach { member ->
                            val checked =
                                selectedServer.id in member.serverIds &&
                                    role.id in member.roleIds
                            // Checked chips show the bare login; unchecked ones show it prefixed
                            // with @.
                            AssistChip(
                                onClick = {
                                    model.setMemberRole(
                                        member.login,
                                        role.id,
                                        !checked,
                                    )
                                },
                                leadingIcon = {
                                    Avatar(
                                        member.displayName,
                                        member.avatarUrl,
                                        size = 20,
                                    )
                                },
                                label = {
                                    Text(
                                        if (checked) member.login
                                        else "@${member.login}",
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens the admin dashboard only for the owner or a member with administrator or manage-server
 * permission; unlike moderation, ban permission alone is not enough.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(
    state: OrbitaUiState,
    model: OrbitaViewModel,
    myId: String?,
    onBack: () -> Unit,
) {
    val selectedServer = state.activeServer
    val isOwner =
        selectedServer != null && selectedServer.ownerId == myId
    val canOpen =
        isOwner || selectedServer?.myPermissions.orEmpty()
            .containsAny(Permissions.ADMINISTRATOR, Permissions.MANAGE_SERVER)
    if (canOpen) {
        // Passes the session token, or an empty string when there is no session, and the server
        // name, or a fixed fallback when no server is active.
        AdminDashboardScreen(
            token = state.session?.token.orEmpty(),
            server = selectedServer?.name ?: "Servidor atual",
            onBack = onBack,
        )
    } else {
        // Everyone else sees only a bar with a back button and a notice.
        Scaffold(topBar = {
            TopAppBar(
                title = { Text("Administração") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        }) { padding ->
            Text(
                "Você precisa de administração para abrir.",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
            )
        }
    }
}
