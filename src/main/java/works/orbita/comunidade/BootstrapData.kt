/*
 * Pairs an OrbitaProfile with a list of OrbitaServer in one value.
 */
package works.orbita.comunidade

data class BootstrapData(
    val profile: OrbitaProfile,
    val servers: List<OrbitaServer>
)
