package app.obdador.vcardr

/** How a requested navigation is applied. */
enum class SirenNavigationDisposition {
    Push,
    Replace,
    Reset,
    /**
     * The trailing semicolon lets members follow the cases later.
     */
    ;
}
