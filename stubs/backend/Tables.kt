// Local stand-in for the app's Supabase-style backend: the in-memory store and its PostgREST-like table engine.
package stubs.backend

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HttpError(val status: Int, val body: JSONObject, val headers: Map<String, String> = emptyMap()) : Exception(body.toString())

fun fail(status: Int, code: String, message: String): Nothing =
    throw HttpError(status, JSONObject().put("code", code).put("message", message).put("details", JSONObject.NULL).put("hint", JSONObject.NULL))

/**
 * Timestamps come out with milliseconds and a literal Z. PostgREST renders timestamptz columns
 * with microseconds and a +00:00 offset. compare still orders both forms, since it parses each as
 * an offset date-time.
 */
private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun now(plusSeconds: Long = 0): String = stamp.format(Instant.now().plusSeconds(plusSeconds))
fun uuid(): String = UUID.randomUUID().toString()
fun JSONObject.copy() = JSONObject(toString())
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONObject.keyList(): List<String> = keys().asSequence().toList()
fun JSONObject.str(key: String): String? = opt(key).takeUnless { it == null || it == JSONObject.NULL }?.toString()

/** Everything the stand-in keeps: settings, auth users and the tables, loaded from seed.json and kept while it runs. */
class Store(seed: JSONObject) {
    val settings: JSONObject = seed.optJSONObject("settings") ?: JSONObject()
    val users: MutableList<JSONObject> = seed.optJSONArray("auth_users")?.objects()?.toMutableList() ?: mutableListOf()
    /** Per table: "defaults" (column → value, "\$uid", "\$now" or "\$uuid"), "read" and "write" (columns one of which must hold the caller's id). */
    val meta: JSONObject = seed.optJSONObject("table_rules") ?: JSONObject()
    val tables = LinkedHashMap<String, MutableList<JSONObject>>().apply {
        val t = seed.optJSONObject("tables") ?: JSONObject()
        for (name in t.keyList()) put(name, t.getJSONArray(name).objects().toMutableList())
    }

    fun table(name: String) = tables[name] ?: fail(404, "42P01", "relation \"public.$name\" does not exist")
    fun rows(name: String) = tables.getOrPut(name) { mutableListOf() }
    fun find(name: String, col: String, value: String?) = rows(name).firstOrNull { it.str(col) == value }

    fun insertRow(name: String, values: JSONObject, uid: String? = null): JSONObject {
        val row = values.copy()
        val defaults = meta.optJSONObject(name)?.optJSONObject("defaults") ?: JSONObject()
        for (col in defaults.keyList()) if (!row.has(col)) row.put(col, resolve(defaults.get(col), uid))
        if (!row.has("id")) row.put("id", uuid())
        for (col in listOf("created_at", "updated_at")) if (!row.has(col)) row.put(col, now())
        // Keys in the sent object that the table never had are stored as sent, while PostgREST
        // rejects an insert naming an unknown column. Missing columns take the table_rules
        // defaults rather than declared column defaults. Any other column the first row has is set
        // to null.
        rows(name).firstOrNull()?.keyList()?.forEach { if (!row.has(it)) row.put(it, JSONObject.NULL) }
        rows(name).add(row)
        return row
    }

    private fun resolve(v: Any, uid: String?): Any = when (v) {
        "\$uid" -> uid ?: JSONObject.NULL
        "\$now" -> now()
        "\$uuid" -> uuid()
        else -> v
    }

    private fun owns(name: String, kind: String, row: JSONObject, uid: String?): Boolean {
        val cols = meta.optJSONObject(name)?.optJSONArray(kind) ?: return true
        return (0 until cols.length()).any { uid != null && row.str(cols.getString(it)) == uid }
    }

    // ---- PostgREST: GET / POST / PATCH / DELETE /rest/v1/<table>

    fun rest(method: String, name: String, query: List<Pair<String, String>>, body: String, prefer: String, single: Boolean, uid: String?): Pair<Int, Any?> {
        val all = table(name)
        val params = query.filter { it.first !in setOf("select", "order", "limit", "offset", "on_conflict", "columns") }
        val selected = { all.filter { row -> owns(name, "read", row, uid) && params.all { (k, v) -> matches(row, k, v) } } }
        val result: List<JSONObject> = when (method) {
            "GET", "HEAD" -> {
                var list = order(selected(), query.firstOrNull { it.first == "order" }?.second)
                query.firstOrNull { it.first == "offset" }?.second?.toIntOrNull()?.let { list = list.drop(it) }
                query.firstOrNull { it.first == "limit" }?.second?.toIntOrNull()?.let { list = list.take(it) }
                list
            }
            "POST" -> {
                val parsed = org.json.JSONTokener(body).nextValue()
                val items = if (parsed is JSONArray) parsed.objects() else listOf(parsed as JSONObject)
                val conflict = query.firstOrNull { it.first == "on_conflict" }?.second?.split(',') ?: listOf("id")
                items.map { item ->
                    val existing = if ("resolution=" in prefer) all.firstOrNull { row -> conflict.all { row.str(it) == item.str(it) } } else null
                    if (existing != null) {
                        if (!owns(name, "write", existing, uid)) fail(403, "42501", "new row violates row-level security policy for table \"$name\"")
                        if ("merge-duplicates" in prefer) item.keyList().forEach { existing.put(it, item.get(it)) }
                        existing
                    } else {
                        val row = insertRow(name, item, uid)
                        if (!owns(name, "write", row, uid)) { all.remove(row); fail(403, "42501", "new row violates row-level security policy for table \"$name\"") }
                        row
                    }
                }
            }
            "PATCH" -> {
                val changes = JSONObject(body)
                selected().filter { owns(name, "write", it, uid) }.onEach { row -> changes.keyList().forEach { row.put(it, changes.get(it)) } }
            }
            "DELETE" -> selected().filter { owns(name, "write", it, uid) }.also { all.removeAll(it.toSet()) }
            else -> fail(405, "PGRST000", "método não suportado")
        }
        val shaped = result.map { project(name, it, query.firstOrNull { q -> q.first == "select" }?.second ?: "*") }
        val status = if (method == "POST") 201 else 200
        if (method != "GET" && "return=representation" !in prefer) return (if (method == "POST") 201 else 204) to null
        if (single) {
            if (shaped.size != 1) fail(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
            return status to shaped[0]
        }
        return status to JSONArray(shaped)
    }

    /** select=a,b,alias:other_table(cols) — an embed follows `<other>_id` on this row, or this table's id in the other. */
    fun project(name: String, row: JSONObject, select: String): JSONObject {
        val cols = splitTop(select)
        if (cols.isEmpty() || cols == listOf("*")) return row.copy()
        val out = JSONObject()
        for (col in cols) {
            if ('(' in col) {
                val head = col.substringBefore('(')
                val alias = head.substringBefore(':')
                val other = head.substringAfter(':').substringBefore('!')
                val inner = col.substringAfter('(').dropLast(1)
                val via = head.substringAfter('!', "").ifBlank { null }
                val singular = other.removeSuffix("s")
                // PostgREST resolves an embed through declared foreign keys, but this guesses by
                // column name after dropping one trailing s from the other table. For other =
                // posts it looks for post_id, then posts_id.
                val fk = via ?: listOf("${singular}_id", "${other}_id").firstOrNull { row.has(it) }
                if (fk != null) {
                    out.put(alias, find(other, "id", row.str(fk))?.let { project(other, it, inner) } ?: JSONObject.NULL)
                } else {
                    val back = "${name.removeSuffix("s")}_id"
                    out.put(alias, JSONArray(rows(other).filter { it.str(back) == row.str("id") }.map { project(other, it, inner) }))
                }
            } else if (col == "*") {
                row.keyList().forEach { out.put(it, row.get(it)) }
            } else {
                val alias = col.substringBefore(':')
                // A column the row lacks gives null, and a ::cast is dropped with the raw value
                // kept. PostgREST answers an unknown column with an error and applies the cast.
                out.put(alias, row.opt(col.substringAfter(':').substringBefore("::")) ?: JSONObject.NULL)
            }
        }
        return out
    }

    companion object {
        fun splitTop(s: String): List<String> {
            val out = mutableListOf<String>(); var depth = 0; val cur = StringBuilder()
            for (c in s) {
                if (c == ',' && depth == 0) { out += cur.toString().trim(); cur.clear(); continue }
                if (c == '(') depth++ else if (c == ')') depth--
                cur.append(c)
            }
            if (cur.isNotBlank()) out += cur.toString().trim()
            return out
        }

        fun compare(a: String, b: String): Int {
            val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
            if (x != null && y != null) return x.compareTo(y)
            val p = runCatching { java.time.OffsetDateTime.parse(a).toInstant() to java.time.OffsetDateTime.parse(b).toInstant() }.getOrNull()
            return p?.let { it.first.compareTo(it.second) } ?: a.compareTo(b)
        }

        /** One PostgREST filter: `col=op.value`, also `or=(a.eq.1,and(b.gt.2,c.is.null))` and `not.`. */
        fun matches(row: JSONObject, key: String, expr: String): Boolean {
            if (key == "or" || key == "and" || key == "not.or" || key == "not.and") {
                val parts = splitTop(expr.removeSurrounding("(", ")")).map { part ->
                    val nested = part.substringBefore('(')
                    if (nested == "or" || nested == "and" || nested == "not.or" || nested == "not.and") matches(row, nested, part.substring(nested.length))
                    else matches(row, part.substringBefore('.'), part.substringAfter('.'))
                }
                val r = if (key.endsWith("or")) parts.any { it } else parts.all { it }
                return if (key.startsWith("not.")) !r else r
            }
            val op = expr.substringBefore('.')
            val value = expr.substringAfter('.')
            if (op == "not") return !matches(row, key, value)
            val cell = row.str(key)
            // A filter on a column the row lacks reads it as null rather than failing as in
            // PostgREST. In like and ilike only * and % are wildcards, so _ matches only itself,
            // unlike SQL LIKE, where it stands for any one character.
            return when (op) {
                "eq" -> cell == value
                "neq" -> cell != value
                "is" -> if (value == "null") cell == null else cell == value
                "in" -> cell != null && cell in value.removeSurrounding("(", ")").split(',').map { it.trim().removeSurrounding("\"") }
                "gt" -> cell != null && compare(cell, value) > 0
                "gte" -> cell != null && compare(cell, value) >= 0
                "lt" -> cell != null && compare(cell, value) < 0
                "lte" -> cell != null && compare(cell, value) <= 0
                "like", "ilike" -> cell != null && Regex(Regex.escape(value).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"),
                    if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet()).matches(cell)
                "cs" -> (row.opt(key) as? JSONArray)?.let { arr -> value.removeSurrounding("{", "}").split(',').all { v -> (0 until arr.length()).any { arr.opt(it).toString() == v } } } ?: false
                else -> fail(400, "PGRST100", "operador desconhecido: $op")
            }
        }

        fun order(list: List<JSONObject>, spec: String?): List<JSONObject> {
            if (spec.isNullOrBlank()) return list
            val cmp = spec.split(',').map { part ->
                val bits = part.split('.')
                val desc = "desc" in bits
                val nullsFirst = if ("nullsfirst" in bits) true else if ("nullslast" in bits) false else desc
                Comparator<JSONObject> { a, b ->
                    val x = a.str(bits[0]); val y = b.str(bits[0])
                    when {
                        x == null && y == null -> 0
                        x == null -> if (nullsFirst) -1 else 1
                        y == null -> if (nullsFirst) 1 else -1
                        else -> compare(x, y).let { if (desc) -it else it }
                    }
                }
            }.reduce { a, b -> a.then(b) }
            return list.sortedWith(cmp)
        }
    }
}
