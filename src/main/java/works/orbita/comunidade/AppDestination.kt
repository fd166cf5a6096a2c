/*
 * Closed set of app screens as singleton objects, so a `when` over destinations can be exhaustive.
 */
package works.orbita.comunidade

sealed interface AppDestination {
    data object Chat : AppDestination
    data object Members : AppDestination
    data object Events : AppDestination
    data object DirectMessages : AppDestination
    data object Notifications : AppDestination
    data object Profile : AppDestination
}
