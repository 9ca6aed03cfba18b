/*
 * Converts Siren hypermedia JSON read with org.json into SirenEntity trees and problem documents,
 * and writes those models back out as compact JSONObject values or as an indented, key-ordered
 * text dump. Parsing runs from entity() down through action(), field() and link(), while
 * properties() and value() turn raw org.json values into plain Kotlin maps, lists, Longs, Doubles
 * and nulls. toJson() and the private *Json helpers reverse that path and drop defaults such as an
 * empty list, the GET method or the "text" field type. The top-level extension functions then read
 * class tokens and properties on the parsed model for navigation, offline/online projection, photo
 * publication, presentation and validation. No mutable state is shared between calls.
 */
package app.obdador.vcardr

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so every function depends only on its arguments. Missing required keys surface
 * as JSONException from the org.json getters.
 */
object EventSiren {
    /**
     * Throws JSONException when the text is not a JSON object.
     */
    fun parseEntity(text: String): SirenEntity = entity(JSONObject(text))

    /**
     * Requires "type", "title" and "status" at the top level; see problem().
     */
    fun parseProblem(text: String): EventProblem = problem(JSONObject(text))

    /**
     * Builds insertion-ordered maps first, so the output key order is fixed by entityValue() and
     * its helpers rather than by JSONObject.
     */
    fun toPrettyJson(entity: SirenEntity): String = pretty(entityValue(entity))

    /**
     * Empty lists and a null title are left out. Only the top-level property names are sorted
     * here; nested maps keep whatever order properties() produced.
     */
    private fun entityValue(entity: SirenEntity): Map<String, Any?> = buildMap {
        if (entity.classes.isNotEmpty()) put("class", entity.classes)
        entity.title?.let { put("title", it) }
        if (entity.rel.isNotEmpty()) put("rel", entity.rel)
        if (entity.properties.isNotEmpty()) put("properties", entity.properties.toSortedMap())
        if (entity.entities.isNotEmpty()) put("entities", entity.entities.map(::entityValue))
        if (entity.actions.isNotEmpty()) put("actions", entity.actions.map(::actionValue))
        if (entity.links.isNotEmpty()) put("links", entity.links.map(::linkValue))
    }

    /**
     * Unlike actionJson(), "method" and "href" are always written here, even when the method is
     * GET.
     */
    private fun actionValue(action: SirenAction): Map<String, Any?> = buildMap {
        put("name", action.name)
        action.title?.let { put("title", it) }
        action.description?.let { put("description", it) }
        if (action.classes.isNotEmpty()) put("class", action.classes)
        put("method", action.method)
        put("href", action.href)
        action.type?.let { put("type", it) }
        if (action.fields.isNotEmpty()) put("fields", action.fields.map(::fieldValue))
    }

    /**
     * The field type is always printed here, even "text", which actionJson() omits.
     */
    private fun fieldValue(field: SirenField): Map<String, Any?> = buildMap {
        put("name", field.name)
        field.title?.let { put("title", it) }
        if (field.classes.isNotEmpty()) put("class", field.classes)
        put("type", field.type)
        if (field.value != null) put("value", field.value)
        if (field.required) put("required", true)
        field.maxLength?.let { put("maxLength", it) }
        if (field.suggestions.isNotEmpty()) put("suggestions", field.suggestions)
    }

    private fun linkValue(link: SirenLink): Map<String, Any?> = buildMap {
        put("rel", link.rel)
        link.title?.let { put("title", it) }
        if (link.classes.isNotEmpty()) put("class", link.classes)
        put("href", link.href)
        link.type?.let { put("type", it) }
    }

    // Lists of scalars stay on one line; nested structures are indented by two spaces per level.
    private fun pretty(value: Any?, indent: Int = 0): String = when {
        // Kotlin null and JSONObject.NULL both print as null, so a map built by either path
        // renders the same way.
        value == null || value == JSONObject.NULL -> "null"
        // quote() adds the surrounding double quotes and escapes control characters and quotes.
        value is String -> JSONObject.quote(value)
        value is Number || value is Boolean -> value.toString()
        // Example: mapOf("a" to 1) at indent 0 gives "{", then a line "  \"a\": 1", then "}". Each
        // child is rendered at indent + 2.
        value is Map<*, *> -> if (value.isEmpty()) "{}" else {
            val childIndent = indent + 2
            val prefix = " ".repeat(childIndent)
            value.entries.joinToString(",\n", "{\n", "\n${" ".repeat(indent)}}") { (key, item) ->
                prefix + JSONObject.quote(key.toString()) + ": " + pretty(item, childIndent)
            }
        }
        value is Iterable<*> -> {
            val items = value.toList()
            when {
                items.isEmpty() -> "[]"
                // Example: listOf("x", 2L) gives ["x", 2] on one line. If any element is a map or
                // a list, every element goes on its own indented line.
                items.all(::isScalar) -> items.joinToString(", ", "[", "]") { pretty(it, indent) }
                else -> {
                    val childIndent = indent + 2
                    val prefix = " ".repeat(childIndent)
                    items.joinToString(",\n", "[\n", "\n${" ".repeat(indent)}]") { prefix + pretty(it, childIndent) }
                }
            }
        }
        else -> JSONObject.quote(value.toString())
    }

    private fun isScalar(value: Any?): Boolean =
        value == null || value === JSONObject.NULL || value is String || value is Number || value is Boolean

    /**
     * Each missing or non-array "entities", "actions", "links", "class" or "rel" becomes an empty
     * list, because optJSONArray yields null in those cases. A non-object element inside those
     * arrays throws JSONException.
     */
    fun entity(json: JSONObject): SirenEntity = SirenEntity(
        classes = strings(json.optJSONArray("class")),
        properties = json.optJSONObject("properties")?.let(::properties).orEmpty(),
        entities = json.optJSONArray("entities")?.let { array ->
            List(array.length()) { entity(array.getJSONObject(it)) }
        }.orEmpty(),
        actions = json.optJSONArray("actions")?.let { array ->
            List(array.length()) { action(array.getJSONObject(it)) }
        }.orEmpty(),
        links = json.optJSONArray("links")?.let { array ->
            List(array.length()) { link(array.getJSONObject(it)) }
        }.orEmpty(),
        title = json.optionalString("title"),
        rel = strings(json.optJSONArray("rel")),
    )

    /**
     * "errors" and "siren" are optional. Each error element must carry string "field" and
     * "detail", and a nested "siren" object is parsed with the same entity() used for top-level
     * entities.
     */
    fun problem(json: JSONObject): EventProblem = EventProblem(
        type = json.getString("type"),
        title = json.getString("title"),
        status = json.getInt("status"),
        detail = json.optionalString("detail"),
        instance = json.optionalString("instance"),
        errors = json.optJSONArray("errors")?.let { array ->
            List(array.length()) {
                // run makes the getString calls below read from the array element, not from the
                // outer problem object.
                array.getJSONObject(it).run {
                    ProblemFieldError(
                        field = getString("field"),
                        detail = getString("detail"),
                    )
                }
            }
        }.orEmpty(),
        siren = json.optJSONObject("siren")?.let(::entity),
        action = json.optionalString("action"),
    )

    /**
     * Mirrors entity(): empty collections and a null title are omitted, and property values go
     * through jsonValue() so nested Kotlin maps and lists become JSONObject and JSONArray.
     */
    fun toJson(entity: SirenEntity): JSONObject = JSONObject().apply {
        if (entity.classes.isNotEmpty()) put("class", JSONArray(entity.classes))
        entity.title?.let { put("title", it) }
        if (entity.rel.isNotEmpty()) put("rel", JSONArray(entity.rel))
        if (entity.properties.isNotEmpty()) put("properties", JSONObject().apply {
            entity.properties.forEach { (name, value) -> put(name, jsonValue(value)) }
        })
        if (entity.entities.isNotEmpty()) put("entities", JSONArray().apply {
            entity.entities.forEach { put(toJson(it)) }
        })
        if (entity.actions.isNotEmpty()) put("actions", JSONArray().apply {
            entity.actions.forEach { put(actionJson(it)) }
        })
        if (entity.links.isNotEmpty()) put("links", JSONArray().apply {
            entity.links.forEach { put(linkJson(it)) }
        })
    }

    /**
     * Map entries whose key is not a String are dropped. Lists are converted element by element,
     * and every other value, including Long, Double, String and Boolean, is passed through
     * unchanged.
     */
    internal fun jsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (key, item) -> if (key is String) put(key, jsonValue(item)) }
        }
        is List<*> -> JSONArray().apply { value.forEach { put(jsonValue(it)) } }
        else -> value
    }

    /**
     * "name" and "href" are required. The method defaults to GET and is upper-cased, so "post"
     * becomes "POST".
     */
    private fun action(json: JSONObject): SirenAction = SirenAction(
        name = json.getString("name"),
        href = json.getString("href"),
        method = json.optString("method", "GET").uppercase(),
        classes = strings(json.optJSONArray("class")),
        title = json.optionalString("title"),
        description = json.optionalString("description"),
        type = json.optionalString("type"),
        fields = json.optJSONArray("fields")?.let { array ->
            List(array.length()) { field(array.getJSONObject(it)) }
        }.orEmpty(),
    )

    private fun actionJson(action: SirenAction): JSONObject = JSONObject().apply {
        put("name", action.name)
        put("href", action.href)
        // GET is omitted because action() restores it as the default when "method" is absent.
        if (action.method != "GET") put("method", action.method)
        if (action.classes.isNotEmpty()) put("class", JSONArray(action.classes))
        action.title?.let { put("title", it) }
        action.description?.let { put("description", it) }
        action.type?.let { put("type", it) }
        if (action.fields.isNotEmpty()) put("fields", JSONArray().apply {
            action.fields.forEach { field ->
                put(JSONObject().apply {
                    put("name", field.name)
                    // "text" is omitted for the same reason: field() uses it as the default type.
                    if (field.type != "text") put("type", field.type)
                    field.value?.let { put("value", jsonValue(it)) }
                    field.title?.let { put("title", it) }
                    if (field.classes.isNotEmpty()) put("class", JSONArray(field.classes))
                    if (field.required) put("required", true)
                    field.maxLength?.let { put("maxLength", it) }
                    if (field.suggestions.isNotEmpty()) {
                        put("suggestions", JSONArray(field.suggestions))
                    }
                })
            }
        })
    }

    /**
     * A "value" key holding JSON null becomes null, just like an absent key. A "maxLength" key
     * that is present but not numeric, including null, makes getInt throw.
     */
    private fun field(json: JSONObject): SirenField = SirenField(
        name = json.getString("name"),
        type = json.optString("type", "text"),
        value = if (json.has("value")) value(json.get("value")) else null,
        title = json.optionalString("title"),
        classes = strings(json.optJSONArray("class")),
        required = json.optBoolean("required", false),
        maxLength = if (json.has("maxLength")) json.getInt("maxLength") else null,
        suggestions = strings(json.optJSONArray("suggestions")),
    )

    /**
     * Unlike entity classes, "rel" is required here and must be an array.
     */
    private fun link(json: JSONObject): SirenLink = SirenLink(
        rel = strings(json.getJSONArray("rel")),
        href = json.getString("href"),
        classes = strings(json.optJSONArray("class")),
        title = json.optionalString("title"),
        type = json.optionalString("type"),
    )

    private fun linkJson(link: SirenLink): JSONObject = JSONObject().apply {
        put("rel", JSONArray(link.rel))
        put("href", link.href)
        if (link.classes.isNotEmpty()) put("class", JSONArray(link.classes))
        link.title?.let { put("title", it) }
        link.type?.let { put("type", it) }
    }

    /**
     * Entries follow the iteration order of json.keys(), and every value is converted recursively
     * through value().
     */
    private fun properties(json: JSONObject): Map<String, Any?> = buildMap {
        val names = json.keys()
        while (names.hasNext()) {
            val name = names.next()
            put(name, value(json.get(name)))
        }
    }

    // Converts org.json values to plain Kotlin values; integral numbers, including whole doubles in range, become Long.
    private fun value(value: Any): Any? = when (value) {
        // JSON null becomes Kotlin null, so the resulting property maps can hold null values.
        JSONObject.NULL -> null
        is JSONObject -> properties(value)
        is JSONArray -> List(value.length()) { value(value[it]) }
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Float, is Double -> {
            val double = (value as Number).toDouble()
            // Example: 3.0 becomes 3L, while 2.5 stays 2.5. NaN and infinities fail the remainder
            // test and stay Double. Other types, such as String or Boolean, fall through
            // unchanged.
            if (double % 1.0 == 0.0 &&
                double >= Long.MIN_VALUE.toDouble() &&
                double <= Long.MAX_VALUE.toDouble()
            ) double.toLong() else double
        }
        else -> value
    }

    /**
     * A missing array gives an empty list.
     */
    private fun strings(array: JSONArray?): List<String> =
        array?.let { List(it.length()) { index -> it.getString(index) } }.orEmpty()
}

/**
 * Class tokens are only read when "navigation" is present, and reset wins over replace, which wins
 * over push. Example: ["navigation", "push", "reset"] gives Reset, and ["push"] alone gives the
 * fallback.
 */
private fun navigationDisposition(classes: List<String>, fallback: SirenNavigationDisposition): SirenNavigationDisposition =
  if (classes.contains("navigation")) {
    when {
      classes.contains("reset") -> SirenNavigationDisposition.Reset
      classes.contains("replace") -> SirenNavigationDisposition.Replace
      classes.contains("push") -> SirenNavigationDisposition.Push
      else -> fallback
    }
  } else {
    fallback
  }

/**
 * Links fall back to Push; actions use Replace (see below).
 */
fun SirenLink.navigationDisposition(): SirenNavigationDisposition =
  navigationDisposition(classes, SirenNavigationDisposition.Push)

/**
 * Both the "photo" and "opt-in" classes must be present.
 */
fun SirenField.isPhotoPublicationOptIn(): Boolean =
  classes.contains("photo") && classes.contains("opt-in")

val SirenField.photoIsSelected: Boolean
  get() = classes.contains("selected")

/**
 * The option is hidden only for an opt-in photo field that carries "reveal-on-profile-publication"
 * while publishProfile is false.
 */
fun SirenField.shouldShowPhotoOption(publishProfile: Boolean): Boolean =
  isPhotoPublicationOptIn() && (
    !classes.contains("reveal-on-profile-publication") || publishProfile
  )

fun SirenField.photoSubmission(
  includePhoto: Boolean,
  localPhotoBase64: String?,
): PhotoPublicationSubmission =
  when {
    // When the photo is excluded, the field is still submitted, with a null value.
    !includePhoto -> PhotoPublicationSubmission(shouldSubmit = true, null)
    // A local image takes precedence over the field's "selected" class.
    localPhotoBase64 != null ->
      PhotoPublicationSubmission(shouldSubmit = true, value = localPhotoBase64)
    // shouldSubmit is false only when the photo is included, no local image is given and the
    // field is marked selected.
    photoIsSelected -> PhotoPublicationSubmission(shouldSubmit = false, null)
    else -> PhotoPublicationSubmission(shouldSubmit = true, null)
  }

/**
 * Actions without a navigation token default to Replace, unlike links.
 */
fun SirenAction.navigationDisposition(): SirenNavigationDisposition =
  navigationDisposition(classes, SirenNavigationDisposition.Replace)

/**
 * All-or-nothing: a missing sub-map, any value that equals no enum's wire value, or a non-numeric
 * timing makes the whole directive null. No partial directive is returned.
 */
internal fun SirenEntity.presentationDirectiveOrNull(): SirenPresentationDirective? {
  @Suppress("UNCHECKED_CAST")
  val presentation = properties["presentation"] as? Map<String, Any?> ?: return null

  @Suppress("UNCHECKED_CAST")
  val sequence = presentation["sequence"] as? Map<String, Any?> ?: return null

  @Suppress("UNCHECKED_CAST")
  val transition = presentation["transition"] as? Map<String, Any?> ?: return null
  val trigger = SirenPresentationTrigger.entries.firstOrNull { it.wire == presentation["trigger"] } ?: return null
  val target = SirenPresentationTarget.entries.firstOrNull { it.wire == presentation["target"] } ?: return null
  val mode = SirenPresentationSequenceMode.entries.firstOrNull { it.wire == sequence["mode"] } ?: return null
  val effect = SirenPresentationEffect.entries.firstOrNull { it.wire == transition["effect"] } ?: return null
  val easing = SirenPresentationEasing.entries.firstOrNull { it.wire == transition["easing"] } ?: return null
  val replay = SirenPresentationReplay.entries.firstOrNull { it.wire == presentation["replay"] } ?: return null
  // Example: an interval of 5000 is clamped to 1000 and -10 becomes 0. A Double such as 1.5 is
  // truncated to 1.
  val interval = presentationMilliseconds(sequence["intervalMilliseconds"], 1_000) ?: return null
  val duration = presentationMilliseconds(transition["durationMilliseconds"], 2_000) ?: return null
  return SirenPresentationDirective(
    trigger,
    target,
    SirenPresentationSequence(mode, interval),
    SirenPresentationTransition(effect, duration, easing),
    replay,
  )
}

private fun presentationMilliseconds(value: Any?, maximum: Int): Int? =
  (value as? Number)?.toLong()?.coerceIn(0L, maximum.toLong())?.toInt()

/**
 * The replacement must have a "self" link whose href canonicalises; otherwise the result is
 * Missing before the tree is searched.
 */
fun SirenEntity.replacingEntity(replacement: SirenEntity): SirenReplacementResult {
  val target = canonicalSelfHref(replacement.link("self")?.href ?: return SirenReplacementResult.Missing)
    ?: return SirenReplacementResult.Missing
  var matches = 0
  // Walks depth-first from the root, which itself may match. A matched entity is swapped whole and
  // its children are not searched, and matches counts every swap.
  fun replace(entity: SirenEntity): SirenEntity {
    val href = entity.link("self")?.href
    val self = href?.let(::canonicalSelfHref)
    if (self == target) {
      matches++
      return replacement
    }
    // Every non-matching entity is copied with its rebuilt children, even when nothing below it
    // matched.
    val children = entity.entities.map { replace(it) }
    return entity.copy(entities = children)
  }
  val updated = replace(this)
  return when (matches) {
    // With no match, a "screen" entity may still be swapped entirely by a "screen" replacement.
    // With two or more matches, nothing is applied and the result is Ambiguous.
    0 -> if (hasClass("screen") && replacement.hasClass("screen")) {
      SirenReplacementResult.Replaced(replacement)
    } else {
      SirenReplacementResult.Missing
    }
    1 -> SirenReplacementResult.Replaced(updated)
    else -> SirenReplacementResult.Ambiguous
  }
}

// Resolves the href against a placeholder base and normalises its path; hrefs with a query or fragment give null.
private fun canonicalSelfHref(href: String): String? = runCatching {
  val resolved = URI("https://vcardr.invalid").resolve(href)
  if (resolved.rawQuery != null || resolved.rawFragment != null) return null
  val path = resolved.rawPath.orEmpty().ifEmpty { "/" }
  if (path.length > 1 && path.endsWith('/')) path.dropLast(1) else path
}.getOrNull()

/**
 * Flattens the properties depth-first, with a parent's row before its children's rows. Keys are
 * sorted at every level and non-String map keys are skipped. Example: {"a": {"c": 1, "b": [2]}}
 * yields the paths a, a.b, a.b[0], a.c.
 */
fun sirenInspectorPropertyRows(properties: Map<String, Any?>): List<SirenInspectorPropertyRow> {
  val rows = mutableListOf<SirenInspectorPropertyRow>()

  fun append(path: String, value: Any?) {
    rows += SirenInspectorPropertyRow(
      path,
      value,
      (value as? String)?.takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$")) }?.let {
        // Example: "#FF0000" parses to 0xFF0000, which becomes 0xFF0000FF. "#FF000080" is kept as
        // 0xFF000080.
        val parsed = it.drop(1).toLong(16)
        // Six-digit colours get a fully opaque alpha channel.
        if (it.length == 7) (parsed shl 8) or 0xFFL else parsed
      },
      (value as? Map<*, *>)?.let { map ->
        val system = map["system"] as? String
        val name = map["name"] as? String
        // A map gets an icon only when both "system" and "name" are non-empty strings.
        if (system.isNullOrEmpty() || name.isNullOrEmpty()) null else SirenPresentationIcon(system, name)
      },
    )
    // Lists and maps also appear as rows in their own right before their children are appended.
    when (value) {
      is Map<*, *> -> value.entries
        .filter { it.key is String }
        .sortedWith { left, right -> compareValues(left.key as String, right.key as String) }
        .forEach { append("$path.${it.key}", it.value) }
      is List<*> -> value.forEachIndexed { index, child -> append("$path[$index]", child) }
      else -> Unit
    }
  }
  // toSortedMap orders the top-level names, so the row order does not depend on the order of the
  // input map.
  properties.toSortedMap().forEach { (property, value) ->
    append(property, value)
  }
  return rows
}

/**
 * Returns null when the entity itself is excluded. Descendants are filtered recursively with the
 * same provenance, while properties are kept unchanged.
 */
fun SirenEntity.projected(provenance: SirenProvenance): SirenEntity? {
  if (!includes(classes, provenance)) return null
  return copy(
    entities = entities.mapNotNull { it.projected(provenance) },
    actions =
      actions.filter {
        // Actions classed both "platform-identity" and "automatic" are dropped for every
        // provenance.
        includes(it.classes, provenance) && !isPlatformIdentityAutomation(it.classes)
      },
    links = links.filter { includes(it.classes, provenance) },
  )
}

fun SirenEntity.presentationIconOrNull(): SirenPresentationIcon? {
  @Suppress("UNCHECKED_CAST")
  val icon = properties["icon"] as? Map<String, Any?> ?: return null
  // Casts to String return null for any other type, so a numeric "system" or "name" gives no icon.
  val system = icon["system"] as? String ?: return null
  val name = icon["name"] as? String ?: return null
  return if (system.isNotEmpty() && name.isNotEmpty()) {
    SirenPresentationIcon(system, name)
  } else {
    null
  }
}

fun SirenEntity.presentationToneRgbaOrNull(): Long? =
  presentationColourRgbaOrNull("tone")

/**
 * Only the eight-digit "#RRGGBBAA" form is accepted here. Six-digit colours return null, unlike
 * the inspector rows, which widen them.
 */
fun SirenEntity.presentationColourRgbaOrNull(property: String): Long? {
  val colour = stringProperty(property) ?: return null
  if (!Regex("^#[0-9A-Fa-f]{8}$").matches(colour)) return null
  return colour.drop(1).toLongOrNull(16)
}

private fun includes(classes: List<String>, provenance: SirenProvenance): Boolean =
  if (classes.contains("online") && provenance != SirenProvenance.LIVE) {
    false
  } else {
    !classes.contains("offline") || provenance == SirenProvenance.CACHED
  }

private fun isPlatformIdentityAutomation(classes: List<String>): Boolean =
  classes.contains("platform-identity") && classes.contains("automatic")

fun SirenEntity.embeddedProblemOrNull(): EventProblem? {
  // Only the first child entity that has both the class "problem" and the rel "problem" is read.
  // Later ones are ignored.
  val problem = entities.firstOrNull { it.hasClass("problem") && "problem" in it.rel } ?: return null
  val type = problem.stringProperty("type") ?: return null
  // The title falls back to the entity's own title when the "title" property is absent.
  val title = problem.stringProperty("title") ?: problem.title ?: return null
  // Status codes outside 100..599 reject the whole problem rather than being clamped.
  val status = problem.longProperty("status")?.takeIf { it in 100L..599L }?.toInt() ?: return null
  val detail = problem.stringProperty("detail")
  return EventProblem(type, title, status, detail)
}

/**
 * Treats an absent key and an explicit JSON null alike.
 */
internal fun JSONObject.optionalString(name: String): String? =
  if (!has(name) || isNull(name)) null else getString(name)

fun firstInvalidSirenField(action: SirenAction, values: Map<String, Any?>): String? {
  // Hidden fields are skipped entirely. The first failing visible field, in action order, is
  // returned, and null means every field passed.
  for (field in action.fields.filterNot { it.type == "hidden" }) {
    // Values are compared through toString, so a number or Boolean counts as non-blank.
    val value = values[field.name]?.toString()
    if (field.required && (value == null || value.isBlank())) return field.name
    // Length is counted in code points, so a surrogate-pair emoji counts as one character against
    // maxLength.
    if (value != null &&
      field.maxLength?.let { value.codePointCount(0, value.length) > it } == true
    ) return field.name
  }
  return null
}
