package app.obdador.vcardr

/** Returns the Markdown source of entities with the "markdown" class. */
val SirenEntity.markdownSource: String?
    get() {
        // Prefers "text", then "detail", then "description".
        if (!hasClass("markdown")) return null
        return stringProperty("text")
            ?: stringProperty("detail")
            ?: stringProperty("description")
    }
