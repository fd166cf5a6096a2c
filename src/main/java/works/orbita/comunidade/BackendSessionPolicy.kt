/*
 * Normalizes backend URLs to a bare https origin, matches saved sessions to the current backend by
 * that origin, and classifies refresh-token failures as permanent or not.
 */
package works.orbita.comunidade

import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale

fun canonicalBackendOrigin(value: String?): String? =
    runCatching {
        // Default port 443 and a lone trailing slash are dropped and the host lowercased, so equal
        // origins compare equal; any failed check returns null.
        val uri = URI(value?.trim().orEmpty())
        require(uri.scheme.equals("https", ignoreCase = true))
        require(!uri.host.isNullOrBlank() && uri.rawUserInfo == null)
        require(uri.rawQuery == null && uri.rawFragment == null)
        require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        "https://${uri.host.lowercase(Locale.ROOT)}$port"
    }.getOrNull()

fun sessionBelongsToBackend(savedOrigin: String?, currentOrigin: String): Boolean {
    // Rejects an invalid current origin so two nulls never count as a match.
    if (canonicalBackendOrigin(currentOrigin) == null) return false
    return canonicalBackendOrigin(savedOrigin) == canonicalBackendOrigin(currentOrigin)
}

fun isPermanentRefreshFailure(statusCode: Int, errorCode: String?): Boolean =
    statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
        statusCode == HttpURLConnection.HTTP_BAD_REQUEST && errorCode in setOf(
            "refresh_token_not_found",
            "refresh_token_already_used",
            "session_not_found",
            "session_expired",
            "bad_jwt",
            "invalid_refresh_token"
        )
