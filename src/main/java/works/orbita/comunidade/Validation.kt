/*
 * Input checks and user-facing Portuguese text for sign-in, errors, voice status and @mentions.
 * friendlyErrorMessage calls authRateLimitRetrySeconds first, so a rate-limited error always gets
 * the wait message rather than a text match. buildMessageMentions turns member names into @tokens
 * and records each accepted match as code-point offsets.
 */
package works.orbita.comunidade

fun isValidEmail(value: String): Boolean =
    emailPattern.matches(value.trim())

/**
 * Only length is checked, counted in UTF-16 units.
 */
fun isValidPassword(value: String): Boolean = value.length >= 8

fun normalizeInviteCode(value: String): String = value.trim().uppercase()

/**
 * Returns null when the error is not a rate limit. A 429 from OrbitaApiException counts, and so
 * does any Throwable whose message contains one of the three phrases, in any case.
 */
fun authRateLimitRetrySeconds(error: Throwable): Int? {
    val message = error.message.orEmpty()
    val apiException = error as? OrbitaApiException
    val retryAfter = apiException?.retryAfterSeconds
    if (apiException?.statusCode != 429) {
        if (
            !message.contains("rate limit", ignoreCase = true) &&
            !message.contains("too many requests", ignoreCase = true) &&
            !message.contains("over_request_rate_limit", ignoreCase = true)
        ) {
            return null
        }
    }
    // Plain exceptions have no retryAfter, so they get the 60-second default. The clamp maps 0 to
    // 1 and 3600 to 900.
    return (retryAfter ?: defaultAuthRateLimitSeconds).coerceIn(1, 900)
}

fun authRateLimitMessage(waitSeconds: Int): String {
    // Only exactly 1 takes the singular form.
    val unit = if (waitSeconds == 1) "segundo" else "segundos"
    return "Muitas tentativas em pouco tempo. Aguarde $waitSeconds $unit para tentar novamente."
}

fun friendlyErrorMessage(error: Throwable): String {
    val message = error.message.orEmpty()
    authRateLimitRetrySeconds(error)?.let { return authRateLimitMessage(it) }
    return when {
        message.contains("Invalid login", ignoreCase = true) -> "E-mail ou senha incorretos."
        message.contains("Email not confirmed", ignoreCase = true) -> "Confirme seu e-mail antes de entrar."
        // Any message containing "connect", such as "connection reset", lands here.
        message.contains("network", ignoreCase = true) ||
            message.contains("connect", ignoreCase = true) -> "Sem conexão com a Órbita. Verifique sua internet."
        message.isBlank() -> "Não foi possível concluir esta ação."
        else -> message
    }
}

fun voiceRoomStatusText(voiceState: VoiceRoomState, currentChannelId: String?): String {
    // The channel checks run in order. The current-room cases come first; being connected
    // elsewhere shows that other room's name.
    if (voiceState.connecting && voiceState.channelId == currentChannelId)
        return "Conectando com segurança…"
    if (voiceState.connected && voiceState.channelId == currentChannelId) {
        val count = voiceState.participants.size
        return "Voz conectada • $count ${if (count == 1) "participante" else "participantes"}"
    }
    return if (voiceState.connected)
        "Você está conectado em ${voiceState.channelName}"
    else "Converse com quem estiver nesta sala"
}

fun buildMessageMentions(
    content: String,
    members: List<ServerMember>,
): List<MessageMention> {
    if (!content.contains('@')) return emptyList()
    // Uses the username unless it is null or blank, then the display name. Longest first, so
    // "@ana.maria" claims its range before "@ana" can match inside it; the overlap check then
    // rejects the shorter one.
    val candidates = members.map { member ->
        val name = member.profile.username?.takeIf { it.isNotBlank() } ?: member.profile.displayName
        "@$name" to member.profile.id
    }.sortedByDescending { (name, _) -> name.length }

    val usedRanges = mutableListOf<IntRange>()
    val mentions = mutableListOf<MessageMention>()
    for ((token, userId) in candidates) {
        var fromIndex = 0
        while (fromIndex < content.length) {
            // Matching ignores case, but displayText keeps the member's casing.
            val start = content.indexOf(token, fromIndex, ignoreCase = true)
            if (start < 0) break
            val range = start until (start + token.length)
            val before = content.getOrNull(range.first - 1)
            val after = content.getOrNull(range.last + 1)
            // "x@ana" fails the left check and "@anabela" fails the right check for "@ana".
            // "(@ana," passes both.
            val hasLeftBoundary = before == null || before.isWhitespace() || before in "([{"
            val hasRightBoundary = after == null || !after.isLetterOrDigit()
            val overlaps = usedRanges.any { existing ->
                range.first <= existing.last && range.last >= existing.first
            }
            if (hasLeftBoundary && hasRightBoundary && !overlaps) {
                // Offsets count code points. In "😀 @ana" the @ is char index 3 but offset 2, so
                // the end is 6.
                val startOffset = content.codePointCount(0, range.first)
                mentions += MessageMention(
                    displayText = token,
                    userId = userId,
                    startOffset = startOffset,
                    endOffset = startOffset + token.codePointCount(0, token.length),
                )
                usedRanges += range
            }
            // Moves past every occurrence, accepted or not. With two members sharing a token, the
            // first claims each range.
            fromIndex = range.last + 1
        }
    }
    // Mentions are collected per candidate, so they are re-sorted by position.
    return mentions.sortedBy { it.startOffset }
}

private const val defaultAuthRateLimitSeconds = 60
private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
