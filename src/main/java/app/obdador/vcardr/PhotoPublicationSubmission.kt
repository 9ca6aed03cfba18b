package app.obdador.vcardr

data class PhotoPublicationSubmission(val preservePhoto: Boolean, val photoImageBase64: String?)
