package app.obdador.vcardr

internal data class PhotoPublicationSubmission(val shouldSubmit: Boolean, val value: String?)
