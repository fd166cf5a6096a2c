/*
 * Draws the in-call screen for a direct call: a strip of live video, or placeholder cards when
 * there is no video, then a push-to-talk switch and hold area, then a row of call controls. Call
 * data comes in through OrbitaUiState and VoiceRoomState. Every user action goes back through
 * OrbitaViewModel, except video rendering, which calls the application's voiceRoomManager
 * directly. The camera and screen-capture launchers are registered during composition, so they
 * exist before their buttons can launch them. The only local state is whether the audio-output
 * sheet is open.
 */
package works.orbita.comunidade

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

/**
 * Holds no call state of its own: every label, icon and enabled flag is read from the two state
 * objects on each recomposition, so a change only shows once the view model publishes new state.
 */
@Composable
private fun NativeCallSurface(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast assumes the running Application is OrbitaApplication; with any other Application
    // class it throws ClassCastException.
    val manager = (context.applicationContext as OrbitaApplication).voiceRoomManager
    val call = state.directCall
    // Keyed on the call id, so when a new call starts, or the call becomes null, the flag is
    // recreated as false and a sheet left open from an earlier call closes.
    var showAudioOutputs by remember(call?.id) { mutableStateOf(false) }
    // Null when no listed output has the selected id, for example when the selected id is null;
    // the output button then shows the generic volume icon.
    val selectedOutput = voiceState.audioOutputs.firstOrNull { it.id == voiceState.selectedAudioOutputId }

    // A grant toggles the camera at once, so the single tap that asked for permission also turns
    // the camera on; a denial does nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.toggleCamera()
    }
    // The returned Intent is passed to startScreenShare whenever it is non-null; a result that
    // carries no data starts nothing.
    val screenCaptureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let(model::startScreenShare)
    }

    // Choosing an output forwards the id and then closes the sheet, while dismissing only closes
    // it.
    if (showAudioOutputs) {
        DirectCallAudioOutputSheet(
            voiceState = voiceState,
            onSelect = { outputId ->
                model.selectAudioOutput(outputId)
                showAudioOutputs = false
            },
            onDismiss = { showAudioOutputs = false },
        )
    }

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A single video track is enough to replace the whole participant grid with the video
        // strip.
        if (voiceState.videoTracks.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(10.dp),
            ) {
                // The key joins userId and source, so one user's camera and screen share are
                // separate items, for example "u1:camera" and "u1:screen". Two tracks with the
                // same user and source would give the same key, which LazyRow rejects.
                items(
                    voiceState.videoTracks,
                    key = { track -> "${track.userId}:${track.source}" },
                ) { track ->
                    AndroidView(
                        factory = { viewContext -> manager.createRendererView(viewContext, track.trackId) },
                        update = { renderer ->
                            manager.disposeRendererView(renderer)
                            manager.attachTrackToRenderer(track.trackId, renderer)
                        },
                        modifier = Modifier
                            .width(148.dp)
                            .height(184.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .border(1.dp, OrbitaLime.copy(alpha = 0.36f), RoundedCornerShape(18.dp)),
                    )
                }
            }
        } else {
            FlowRow(
                Modifier.weight(1f).fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One empty card is drawn for each participant; the cards have no content.
                voiceState.participants.forEach { participant ->
                    Card(
                        Modifier.width(150.dp).height(140.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
                    ) {}
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("PUSH-TO-TALK", fontWeight = FontWeight.Black, fontSize = 11.sp)
                Text("Segure para falar e solte para silenciar", color = OrbitaMuted, fontSize = 9.sp)
            }
            // The switch only shows state.pushToTalk; the new value takes effect when
            // setPushToTalk updates the state.
            Switch(
                checked = state.pushToTalk,
                onCheckedChange = model::setPushToTalk,
            )
        }

        // The hold area exists only in push-to-talk mode. Its fill is fainter while muted (alpha
        // 0.12) than while talking (alpha 0.28).
        if (state.pushToTalk) {
            Box(
                Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 14.dp, vertical = 3.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(OrbitaLime.copy(alpha = if (voiceState.muted) 0.12f else 0.28f))
                    .border(1.dp, OrbitaLime, RoundedCornerShape(15.dp))
                    .pointerInput(Unit) {
                        // Because the key is Unit, the pointer handler is never restarted.
                        // awaitEachGesture runs its block once for each gesture and waits for all
                        // pointers to lift before the next one. The model is therefore told once
                        // per gesture, and no press or release events are read here.
                        awaitEachGesture {
                            model.onPushToTalkGesture()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label follows voiceState.muted, not the touch itself, so it changes only
                // after the model unmutes.
                Text(
                    if (voiceState.muted) "SEGURE PARA FALAR" else "FALANDO...",
                    color = OrbitaLime,
                    fontWeight = FontWeight.Black,
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Stays disabled until at least one audio output is known.
            IconButton(
                onClick = { showAudioOutputs = true },
                enabled = voiceState.audioOutputs.isNotEmpty(),
            ) {
                // Wired headsets and USB outputs share the headphone icon; a null selection falls
                // through to the volume icon.
                val outputIcon = when (selectedOutput?.kind) {
                    AudioOutputKind.PHONE -> Icons.Default.PhoneInTalk
                    AudioOutputKind.SPEAKER -> Icons.Default.SpeakerPhone
                    AudioOutputKind.BLUETOOTH -> Icons.Default.BluetoothAudio
                    AudioOutputKind.WIRED_HEADSET,
                    AudioOutputKind.USB -> Icons.Default.Headphones
                    else -> Icons.AutoMirrored.Filled.VolumeUp
                }
                Icon(outputIcon, "Selecionar saída de áudio", tint = OrbitaLime)
            }

            // Disabled in push-to-talk mode, which leaves the hold area as the only way to control
            // the microphone.
            IconButton(
                onClick = model::toggleVoiceMute,
                enabled = !state.pushToTalk,
            ) {
                Icon(
                    if (voiceState.muted) Icons.Default.MicOff else Icons.Default.Mic,
                    "Microfone",
                    tint = if (voiceState.muted) OrbitaDanger else Color.White,
                )
            }

            // Permission is checked on every tap. If it is already granted, the camera toggles
            // directly; otherwise the request goes out and the callback at the launcher does the
            // toggling.
            IconButton(onClick = {
                if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    model.toggleCamera()
                } else {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            }) {
                Icon(
                    if (voiceState.cameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                    "CÃ¢mera",
                    tint = if (voiceState.cameraOn) OrbitaLime else Color.White,
                )
            }

            IconButton(onClick = {
                if (voiceState.sharingScreen) {
                    model.stopScreenShare()
                } else {
                    // This local manager shadows the voiceRoomManager value, but only inside this
                    // click handler.
                    val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    screenCaptureLauncher.launch(manager.createScreenCaptureIntent())
                }
            }) {
                Icon(
                    if (voiceState.sharingScreen) Icons.Default.StopScreenShare else Icons.Default.ScreenShare,
                    "Compartilhar tela",
                    tint = if (voiceState.sharingScreen) OrbitaLime else Color.White,
                )
            }

            // Hanging up is sent as the generic action string "end" rather than through a
            // dedicated method.
            IconButton(onClick = { model.directCallAction("end") }) {
                Icon(Icons.Default.CallEnd, "Finalizar chamada", tint = OrbitaDanger)
            }
        }
    }
}

/**
 * These colours are shared across the screen; the translucent tints are made from them with
 * copy(alpha = ...) where they are used.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaSurfaceRaised = Color(0xFF191D27)
private val OrbitaMuted = Color(0xFF929AAD)
private val OrbitaDanger = Color(0xFFFF5C75)
