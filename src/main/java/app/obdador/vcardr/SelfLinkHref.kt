package app.obdador.vcardr

/**
 * Takes the self href from debugEntity when set, else currentEntity, or null.
 */
internal fun EventScreenController.selfLinkHref(): String? =
    (debugEntity ?: currentEntity)?.link("self")?.href
