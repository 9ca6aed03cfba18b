package app.obdador.vcardr

/** Where the document shown to the user came from. */
enum class SirenProvenance {
    LIVE,
    CACHED,
    /**
     * The trailing semicolon lets members follow the constants later.
     */
    ;
}
