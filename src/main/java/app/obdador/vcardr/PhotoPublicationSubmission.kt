/*
 * Pairs a submit flag with an optional string value.
 */
package app.obdador.vcardr

data class PhotoPublicationSubmission(val shouldSubmit: Boolean, val value: String?)
