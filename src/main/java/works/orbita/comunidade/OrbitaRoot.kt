/*
 * The app's theme and root: a dark Material 3 theme on the Orbita palette, and a root that shows a
 * centred loading splash, the authentication form, the legal terms gate or the community app with
 * the direct-call notice and call surface, following the OrbitaUiState of OrbitaViewModel. The
 * authentication form switches between sign-in, signup and password-recovery modes; the typed
 * text stays local to the composable. OrbitaField gives every input the same width, shape and
 * single-line behaviour.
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage

@Composable
fun OrbitaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = OrbitaLime,
            onPrimary = Color.Black,
            background = OrbitaBackground,
            surface = OrbitaSurface,
            surfaceVariant = OrbitaSurfaceRaised,
            outline = OrbitaBorder,
            error = OrbitaDanger,
        )
    ) { Surface(Modifier.fillMaxSize(), color = OrbitaBackground, content = content) }
}

@Composable
fun OrbitaRoot(model: OrbitaViewModel) {
    val state by model.state.collectAsState()
    val voiceState by model.voiceState.collectAsState()
    val call = state.directCall
    when {
        state.restoring -> SplashScreen()
        state.session == null -> AuthScreen(state, model)
        state.pendingLegalDocuments.isNotEmpty() -> LegalTermsGate(state, model)
        else -> Box(Modifier.fillMaxSize()) {
            NativeCommunityApp(state, voiceState, model)
            DirectCallNotice(state, model, Modifier.systemBarsPadding())
            // An accepted call shows over the app unless its conversation is open, where the
            // direct-messages screen shows it in place of the thread.
            if (call?.status == "accepted" && (state.destination != AppDestination.DirectMessages || state.selectedDirectUserId !in listOf(call.callerId, call.calleeId))) {
                NativeCallSurface(state, voiceState, model, Modifier.fillMaxSize().background(OrbitaBackground).systemBarsPadding())
            }
        }
    }
}

/*
 * The splash screen, the authentication screen and a labelled text field
 * used by it.
 */

/**
 * Holds no state and has no exit of its own, so it shows the same badge, title and spinner for as
 * long as it stays in composition.
 */
@Composable
private fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 76 dp circle in the accent colour. clip comes before background so the fill is drawn
        // round rather than as a square.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(OrbitaLime),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "O",
                color = Color.Black,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "COMUNIDADE ÓRBITA",
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp
        )
        Spacer(Modifier.height(20.dp))
        // Built without a progress value, so the indicator spins indefinitely instead of showing a
        // percentage.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = OrbitaLime,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun AuthScreen(
    state: OrbitaUiState,
    model: OrbitaViewModel
) {
    // The four inputs live here, outside the LazyColumn, so the text survives recomposition of the
    // single item and changes of mode. A name typed in signup is still there after switching to
    // sign-in and back.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf("") }
    // The auth mode is kept as a plain string in the UI state.
    val signup = state.authMode == "signup"
    // Any authMode other than "signup" or "forgot", including "signin", falls through to the
    // sign-in layout.
    val forgot = state.authMode == "forgot"

    // imePadding keeps the form above the soft keyboard. The single-item list lets the form scroll
    // on short screens.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(24.dp, 30.dp),
        verticalArrangement = Arrangement.Center
    ) {
        item { AuthScreenItemContent(signup, forgot, state, model, displayName, invite, email, password) }
        // Validation, rate-limit and confirmation notices from the model show under the form.
        state.notice?.let { item { Text(it, Modifier.fillMaxWidth().padding(top = 12.dp), color = OrbitaLime, textAlign = TextAlign.Center) } }
    }
}

/**
 * The caller owns both the value and its update lambda, so the field shows only what it is handed.
 * Typing calls onValueChange, and the new text appears once the caller's state changes.
 * keyboardType only chooses the soft keyboard layout.
 */
@Composable
internal fun OrbitaField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType
) {
    // singleLine stops Enter from adding new lines. The 14 dp corners match the buttons on the
    // auth screen.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}


/*
 * Draws two parts of a dark Compose UI: a tappable server tile and one voice-participant row. Each
 * reads only the model it is given and sets its look from the selection, local-user and mute
 * flags.
 */

/**
 * Selection turns the 54 dp circle into a lime-filled, lime-outlined rounded square, inside a
 * fixed 62 dp column with a caption.
 */
@Composable
internal fun ServerAvatar(server: OrbitaServer, selected: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.width(62.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(if (selected) RoundedCornerShape(16.dp) else CircleShape)
                .background(if (selected) OrbitaLime else OrbitaSurfaceRaised)
                .then(if (selected) Modifier.border(2.dp, OrbitaLime, RoundedCornerShape(16.dp)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // A null, empty or whitespace-only URL falls back to initials; a one-letter name shows
            // just that letter, because take(2) stops at the name's length.
            if (!server.iconUrl.isNullOrBlank()) {
                // Crop fills the clipped badge, so a non-square icon is cut off rather than
                // padded.
                AsyncImage(model = server.iconUrl, contentDescription = server.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Without an icon, show the first two letters of the server name
                Text(server.name.take(2).uppercase(), color = if (selected) Color.Black else Color.White, fontWeight = FontWeight.Black)
            }
        }
        // A long name is cut with an ellipsis so it stays within the 62 dp column.
        Text(server.name, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
    }
}


@Composable
internal fun VoiceDrawerParticipant(participant: VoiceParticipant) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 42.dp, top = 4.dp, end = 12.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An OrbitaProfile is built here so the shared avatar composable can draw the participant
        // at 27 dp.
        UserAvatar(OrbitaProfile(participant.userId, participant.displayName, null, participant.avatarUrl, null), 27.dp)
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the name all the width left after the avatar and icon, so a long name
        // is ellipsized and the icon stays at the right edge.
        Text(
            participant.displayName,
            modifier = Modifier.weight(1f),
            color = if (participant.isLocal) OrbitaLime else Color(0xFFC7CCDA),
            fontSize = 12.sp,
            fontWeight = if (participant.isLocal) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The mute flag sets the icon, its description and its tint together.
        Icon(
            imageVector = if (participant.muted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = if (participant.muted) "Microfone mutado" else "Microfone ativo",
            modifier = Modifier.size(14.dp),
            tint = if (participant.muted) OrbitaDanger else OrbitaLime,
        )
    }
}

/*
 * Draws the in-call screen for a direct call: a strip of live video, or placeholder cards when
 * there is no video, then a push-to-talk switch and hold area, then a row of call controls. Call
 * data comes in through OrbitaUiState and VoiceRoomState. Every user action goes back through
 * OrbitaViewModel, except video rendering, which calls the application's voiceRoomManager
 * directly. The camera and screen-capture launchers are registered during composition, so they
 * exist before their buttons can launch them. The only local state is whether the audio-output
 * sheet is open.
 */

/**
 * Holds no call state of its own: every label, icon and enabled flag is read from the two state
 * objects on each recomposition, so a change only shows once the view model publishes new state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeCallSurface(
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
                        factory = { viewContext -> manager.createRendererView(viewContext, track.track.id()) },
                        update = { renderer ->
                            manager.disposeRendererView(renderer)
                            manager.attachTrackToRenderer(track.track.id(), renderer)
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
                        // Each gesture presses on the first touch and releases when the pointer
                        // lifts or the gesture is cancelled.
                        awaitEachGesture {
                            awaitFirstDown()
                            model.setPushToTalkPressed(true)
                            waitForUpOrCancellation()
                            model.setPushToTalkPressed(false)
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
                    "Câmera",
                    tint = if (voiceState.cameraOn) OrbitaLime else Color.White,
                )
            }

            IconButton(onClick = {
                if (voiceState.sharingScreen) {
                    model.stopScreenShare()
                } else {
                    val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent())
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

/*
 * Renders a full-screen gate that lists the pending legal documents from OrbitaUiState and sends
 * acceptance to OrbitaViewModel.acceptTerms. The accept button is enabled only while the list is
 * scrolled so that its last row is visible and no acceptance is already in progress. The button's
 * label and spinner follow the same two flags. Apart from the list scroll position, the gate holds
 * no state, so what happens after the tap depends on the model and the state it emits.
 */

/**
 * Modal bloqueante que mostra os documentos legais pendentes, exige que o
 * usuário role até o fim deles e bloqueia o botão "lime" até o fim da rolagem
 * ser detectado.
 */
@Composable
private fun LegalTermsGate(state: OrbitaUiState, model: OrbitaViewModel) {
    // One scroll state drives both the LazyColumn and the read check, so both must stay bound to
    // this same instance.
    val scrollState = rememberLazyListState()
    // The derived state is rebuilt whenever the document list changes, but this does not reset the
    // scroll position. The value is not latched: scrolling back up makes it false again.
    val readEverything = remember(state.pendingLegalDocuments) {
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
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Lazy list keys must be unique, so each pending document needs a distinct id
                // within the list.
                items(state.pendingLegalDocuments.size, key = { state.pendingLegalDocuments[it].id }, itemContent = LegalDocumentItem(state.pendingLegalDocuments))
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
            val canAccept = readEverything.value && !state.acceptingTerms
            // Padding comes after height in the chain, so of the 54 dp slot, 10 dp is a gap above
            // and the visible button is 44 dp tall.
            Button(
                onClick = AcceptTermsAction(model),
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(top = 10.dp),
                enabled = canAccept,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime, contentColor = Color.Black),
                // The spinner replaces the label while acceptance is in progress, and the button
                // stays disabled meanwhile.
                content = LegalTermsButtonContent(state, readEverything),
            )
        }
    }
}
