/*
 * Server record; accentColor is required, while description, icon and banner may be null.
 */
package works.orbita.comunidade

data class OrbitaServer(val id: String, val name: String, val description: String?, val iconUrl: String?, val bannerUrl: String?, val accentColor: String)
