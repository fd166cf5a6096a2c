/*
 * API error with an HTTP status, an optional retry-after in seconds and an optional code.
 */
package works.orbita.comunidade

class OrbitaApiException(
    val statusCode: Int,
    val retryAfterSeconds: Int? = null,
    message: String,
    val errorCode: String? = null,
) : IllegalStateException(message)
