/*
 * Holds the app's whole display state as one immutable value. A default instance describes a fresh
 * start: restoring is true, authMode is "signin" and destination is Chat, while every list,
 * nullable reference, flag and counter starts empty, null, false or zero.
 */
package works.orbita.comunidade

/**
 * Every property is a val, so a change means a new instance. For example, the generated
 * copy(loading = true) keeps every other field unchanged. The generated equals compares all
 * properties, including list contents, so two states differ whenever any one field differs.
 */
data class OrbitaUiState(
    val restoring: Boolean = true,
    val session: OrbitaSession? = null,
    val profile: OrbitaProfile? = null,
    val servers: List<OrbitaServer> = emptyList(),
    val activeServer: OrbitaServer? = null,
    val channels: List<OrbitaChannel> = emptyList(),
    val categories: List<OrbitaCategory> = emptyList(),
    val activeChannel: OrbitaChannel? = null,
    val messages: List<OrbitaMessage> = emptyList(),
    val members: List<ServerMember> = emptyList(),
    val events: List<OrbitaEvent> = emptyList(),
    val notifications: List<OrbitaNotification> = emptyList(),
    val socialProfiles: List<OrbitaProfile> = emptyList(),
    val friendships: List<OrbitaFriendship> = emptyList(),
    val directMessages: List<OrbitaDirectMessage> = emptyList(),
    val selectedDirectUserId: String? = null,
    val directCall: OrbitaDirectCall? = null,
    val pendingLegalDocuments: List<LegalDocument> = emptyList(),
    val acceptingTerms: Boolean = false,
    val orbitaPlusActive: Boolean = false,
    val fonts: List<OrbitaFontItem> = emptyList(),
    val cosmetics: List<OrbitaCosmeticItem> = emptyList(),
    val pushToTalk: Boolean = false,
    val activitySession: OrbitaActivitySession? = null,
    val activityParticipants: List<OrbitaActivityParticipant> = emptyList(),
    val activityBusy: Boolean = false,
    val loading: Boolean = false,
    val authCooldownSeconds: Int = 0,
    val sending: Boolean = false,
    val authMode: String = "signin",
    val authPendingReconfirmation: Boolean = false,
    val isSaving: Boolean = false,
    val destination: AppDestination = AppDestination.Chat,
    val notice: String? = null
)
