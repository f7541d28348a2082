/*
 * Maps MIME types to file extensions through a fixed table, looked up in lower case.
 */
package com.syvonix.lib.applet.modules.ext

/** File extensions of common MIME types, for when the platform's map has none. */
object MimeTypeExt {
    /**
     * Both XML types map to "xml", so the table only works one way, from type to extension.
     */
    private val extensions = mapOf(
        "application/json" to "json", "application/pdf" to "pdf", "application/zip" to "zip",
        "application/javascript" to "js", "application/xml" to "xml", "text/xml" to "xml",
        "text/plain" to "txt", "text/html" to "html", "text/css" to "css", "text/csv" to "csv",
        "image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "image/webp" to "webp",
        "image/svg+xml" to "svg", "audio/mpeg" to "mp3", "video/mp4" to "mp4",
        "application/octet-stream" to "bin"
    )

    /**
     * Lowercasing first means "Image/PNG" gives "png". A null or unlisted type gives null.
     */
    fun getExtensionFromMimeType(mimeType: String?) = extensions[mimeType?.lowercase()]
}
