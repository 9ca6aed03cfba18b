package app.obdador.vcardr

import java.net.URI
import org.json.JSONObject

private fun navigationDisposition(classes: List<String>, fallback: SirenNavigationDisposition): SirenNavigationDisposition =
  if (classes.contains("navigation")) {
    // When several classes are present, reset wins over replace, and replace wins over push.
    when {
      classes.contains("reset") -> SirenNavigationDisposition.Reset
      classes.contains("replace") -> SirenNavigationDisposition.Replace
      classes.contains("push") -> SirenNavigationDisposition.Push
      else -> fallback
    }
  } else {
    fallback
  }

fun SirenLink.navigationDisposition(): SirenNavigationDisposition =
  navigationDisposition(classes, SirenNavigationDisposition.Push)

fun SirenField.isPhotoPublicationOptIn(): Boolean =
  classes.contains("photo") && classes.contains("opt-in")

val SirenField.photoIsSelected: Boolean
  get() = classes.contains("selected")

fun SirenField.shouldShowPhotoOption(publishProfile: Boolean): Boolean =
  isPhotoPublicationOptIn() && (
    !classes.contains("reveal-on-profile-publication") || publishProfile
  )

fun SirenField.photoSubmission(
  includePhoto: Boolean,
  localPhotoBase64: String?,
): PhotoPublicationSubmission =
  when {
    !includePhoto -> PhotoPublicationSubmission(preservePhoto = true, null)
    localPhotoBase64 != null ->
      PhotoPublicationSubmission(preservePhoto = true, photoImageBase64 = localPhotoBase64)
    // preservePhoto is false only when the photo is included, no local image is given and the
    // field is marked selected.
    photoIsSelected -> PhotoPublicationSubmission(preservePhoto = false, null)
    else -> PhotoPublicationSubmission(preservePhoto = true, null)
  }

fun SirenAction.navigationDisposition(): SirenNavigationDisposition =
  navigationDisposition(classes, SirenNavigationDisposition.Replace)

fun SirenEntity.presentationDirectiveOrNull(): SirenPresentationDirective? {
  @Suppress("UNCHECKED_CAST")
  val presentation = properties["presentation"] as? Map<String, Any?> ?: return null

  @Suppress("UNCHECKED_CAST")
  val sequence = presentation["sequence"] as? Map<String, Any?> ?: return null

  @Suppress("UNCHECKED_CAST")
  val transition = presentation["transition"] as? Map<String, Any?> ?: return null
  // Every part must match a known wire value, otherwise the whole directive is null.
  val trigger = SirenPresentationTrigger.entries.firstOrNull { it.wire == presentation["trigger"] } ?: return null
  val target = SirenPresentationTarget.entries.firstOrNull { it.wire == presentation["target"] } ?: return null
  val mode = SirenPresentationSequenceMode.entries.firstOrNull { it.wire == sequence["mode"] } ?: return null
  val effect = SirenPresentationEffect.entries.firstOrNull { it.wire == transition["effect"] } ?: return null
  val easing = SirenPresentationEasing.entries.firstOrNull { it.wire == transition["easing"] } ?: return null
  val replay = SirenPresentationReplay.entries.firstOrNull { it.wire == presentation["replay"] } ?: return null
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

/**
 * Fractions are truncated and the value is clamped. For example, 1.9 gives 1, -5 gives 0, and 5000
 * with a maximum of 2000 gives 2000. A non-number gives null.
 */
private fun presentationMilliseconds(value: Any?, maximum: Int): Int? =
  (value as? Number)?.toLong()?.coerceIn(0L, maximum.toLong())?.toInt()

fun SirenEntity.replacingEntity(replacement: SirenEntity): SirenReplacementResult {
  // A replacement without a self link, or whose href has a query or fragment, can never be placed.
  val target = canonicalSelfHref(replacement.link("self")?.href ?: return SirenReplacementResult.Missing)
    ?: return SirenReplacementResult.Missing
  var matches = 0
  fun replace(entity: SirenEntity): SirenEntity {
    val href = entity.link("self")?.href
    val self = href?.let(::canonicalSelfHref)
    // A matched entity is swapped whole and its children are not searched, so a duplicate self
    // link nested inside it is never counted.
    if (self == target) {
      matches++
      return replacement
    }
    val children = entity.entities.map { replace(it) }
    return entity.copy(entities = children)
  }
  val updated = replace(this)
  return when (matches) {
    // With no match, a screen replaced by another screen becomes the whole new tree. More than one
    // match gives Ambiguous rather than picking one.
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

fun sirenInspectorPropertyRows(properties: Map<String, Any?>): List<SirenInspectorPropertyRow> {
  val rows = mutableListOf<SirenInspectorPropertyRow>()

  fun append(path: String, value: Any?) {
    val row = SirenInspectorPropertyRow(
      path,
      value,
      (value as? String)?.takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$")) }?.let {
        // For example, "#FF0000" gives 0xFF0000FF. Eight-digit values are taken as RGBA unchanged.
        val value = it.drop(1).toLong(16)
        // Six-digit colours get a fully opaque alpha channel.
        if (it.length == 7) (value shl 8) or 0xFFL else value
      },
      (value as? Map<*, *>)?.let { map ->
        val system = map["system"] as? String
        val name = map["name"] as? String
        if (system.isNullOrEmpty() || name.isNullOrEmpty()) null else SirenPresentationIcon(system, name)
      },
    )
    rows += row
    when (value) {
      is Map<*, *> -> value.entries
        .filter { it.key is String }
        .sortedWith { left, right -> compareValues(left.key as String, right.key as String) }
        .forEach { append("$path.${it.key}", it.value) }
      is List<*> -> value.forEachIndexed { index, child -> append("$path[$index]", child) }
      else -> Unit
    }
  }
  // Keys are sorted at every level so the row order is stable. Nested map entries with non-String
  // keys are dropped.
  properties.toSortedMap().forEach { (property, value) ->
    append(property, value)
  }
  return rows
}

fun SirenEntity.projected(provenance: SirenProvenance): SirenEntity? {
  // Excluding an entity drops its whole subtree.
  if (!includes(classes, provenance)) return null
  return copy(
    entities = entities.mapNotNull { it.projected(provenance) },
    actions =
      actions.filter {
        includes(it.classes, provenance) && !isPlatformIdentityAutomation(it.classes)
      },
    links = links.filter { includes(it.classes, provenance) },
  )
}

fun SirenEntity.presentationIconOrNull(): SirenPresentationIcon? {
  @Suppress("UNCHECKED_CAST")
  val icon = properties["icon"] as? Map<String, Any?> ?: return null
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

fun SirenEntity.presentationColourRgbaOrNull(property: String): Long? {
  val colour = stringProperty(property) ?: return null
  // Unlike inspector rows, only eight-digit RGBA is accepted here.
  if (!Regex("^#[0-9A-Fa-f]{8}$").matches(colour)) return null
  return colour.drop(1).toLongOrNull(16)
}

/**
 * An item classed both online and offline is never included.
 */
private fun includes(classes: List<String>, provenance: SirenProvenance): Boolean =
  if (classes.contains("online") && provenance != SirenProvenance.LIVE) {
    false
  } else {
    !classes.contains("offline") || provenance == SirenProvenance.CACHED
  }

private fun isPlatformIdentityAutomation(classes: List<String>): Boolean =
  classes.contains("platform-identity") && classes.contains("automatic")

fun SirenEntity.embeddedProblemOrNull(): EventProblem? {
  val problem = entities.firstOrNull { it.hasClass("problem") && "problem" in it.rel } ?: return null
  val type = problem.stringProperty("type") ?: return null
  val title = problem.stringProperty("title") ?: problem.title ?: return null
  // A status outside 100 to 599 drops the whole problem.
  val status = problem.longProperty("status")?.takeIf { it in 100L..599L }?.toInt() ?: return null
  val detail = problem.stringProperty("detail")
  return EventProblem(type, title, status, detail)
}

internal fun JSONObject.optionalString(name: String): String? =
  if (!has(name) || isNull(name)) null else getString(name)

fun firstInvalidSirenField(action: SirenAction, values: Map<String, Any?>): String? {
  // Hidden fields are never validated.
  for (field in action.fields.filterNot { it.type == "hidden" }) {
    val value = values[field.name]?.toString()
    if (field.required && (value == null || value.isBlank())) return field.name
    // Length is counted in code points, so a surrogate pair counts as one character.
    if (value != null &&
      field.maxLength?.let { value.codePointCount(0, value.length) > it } == true
    ) return field.name
  }
  return null
}
