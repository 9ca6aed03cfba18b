/*
 * The parsed form of an analysis progress entity: its revision, disclosure state, step rows and
 * optional branding.
 */
package app.obdador.vcardr

data class EventAnalysisProgress(
    val revision: Long,
    val title: String,
    val collapsed: Boolean,
    val rows: List<SirenEntity>,
    val branding: EventBranding?
)
