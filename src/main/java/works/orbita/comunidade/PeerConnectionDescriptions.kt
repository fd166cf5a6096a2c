/*
 * Turns the callback-based WebRTC SDP steps into suspend functions and reads an incoming session
 * description out of JSON. Each wrapper hands the library an observer that resumes the waiting
 * coroutine once. On success it resumes with the description or Unit. On failure it resumes with
 * an IllegalStateException carrying the library's message, or a fallback text if that message is
 * null. Offer/answer order still applies: a local description is created and then set locally,
 * while a received one is parsed and set as remote before an answer can be created.
 */
package works.orbita.comunidade

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Accepts "sdp" either as a nested object holding its own "sdp" string or as a plain string, so
 * {"sdp":{"sdp":"v=0..."}} and {"sdp":"v=0..."} give the same text; the type comes from
 * expectedType, never from the JSON.
 */
internal fun JSONObject.sessionDescription(expectedType: SessionDescription.Type): SessionDescription {
    val descriptionValue = opt("sdp")
    val description = when (descriptionValue) {
        is JSONObject -> descriptionValue.optString("sdp")
        is String -> descriptionValue
        else -> ""
    }
    // Missing, non-string or blank values end here with IllegalArgumentException.
    require(description.isNotBlank()) { "Descrição SDP ausente" }
    return SessionDescription(expectedType, description)
}

internal suspend fun PeerConnection.createOfferSuspend(
    constraints: MediaConstraints = MediaConstraints()
): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createOffer(
            object : SimpleSdpObserver() {
                override fun onCreateSuccess(description: SessionDescription?) {
                    // A null success is turned into a failure, so the suspend result is never
                    // null.
                    if (description != null) cont.resume(description)
                    else cont.resumeWithException(IllegalStateException("Oferta vazia"))
                }
                override fun onCreateFailure(error: String?) {
                    cont.resumeWithException(
                        IllegalStateException(error ?: "Falha ao criar oferta")
                    )
                }
            },
            constraints
        )
    }

internal suspend fun PeerConnection.createAnswerSuspend(): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createAnswer(
            object : SimpleSdpObserver() {
                override fun onCreateSuccess(description: SessionDescription?) {
                    if (description != null) cont.resume(description)
                    else cont.resumeWithException(IllegalStateException("Resposta vazia"))
                }
                override fun onCreateFailure(error: String?) {
                    cont.resumeWithException(
                        IllegalStateException(error ?: "Falha ao criar resposta")
                    )
                }
            },
            MediaConstraints()
        )
    }

/**
 * Suspends until the observer reports the outcome; cancelling the caller does not undo the WebRTC
 * call.
 */
internal suspend fun PeerConnection.setLocal(description: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setLocalDescription(
            object : SimpleSdpObserver() {
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(error: String?) {
                    cont.resumeWithException(
                        IllegalStateException(error ?: "Falha ao definir mídia local")
                    )
                }
            },
            description
        )
    }

internal suspend fun PeerConnection.setRemote(description: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setRemoteDescription(
            object : SimpleSdpObserver() {
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(error: String?) {
                    cont.resumeWithException(
                        IllegalStateException(error ?: "Falha ao receber mídia")
                    )
                }
            },
            description
        )
    }
