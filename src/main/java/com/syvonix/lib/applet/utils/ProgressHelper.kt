/*
 * Wraps OkHttp bodies so that a ProgressListener hears how many bytes have moved.
 * withProgressListener counts what a response body reads, through a network interceptor.
 * ProgressRequestBody counts what a request body writes into its sink. Both pass the running
 * count, the content length (-1 when unknown) and a done flag.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Okio

/** Told of the bytes moved so far out of the total (negative when unknown). */
interface ProgressListener {
    fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean)
}

object ProgressHelper {
    /** A client like [client] whose response bodies report their reading to [listener]. */
    @JvmStatic
    fun withProgressListener(client: OkHttpClient, listener: ProgressListener): OkHttpClient =
        client.newBuilder().addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // The content length comes from the response, or -1 when the response does not state
            // it.
            val body = response.body()!!
            val total = body.contentLength()
            // One counter serves every read of this body, so the count keeps running across read
            // calls.
            var read = 0L
            val source = object : ForwardingSource(body.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val n = super.read(sink, byteCount)
                    if (n > 0) read += n
                    // End of stream returns -1 and adds nothing, and that call reports done. For
                    // example, reads of 60 and 40 bytes then the end give 60, 100, and finally 100
                    // with done true.
                    listener.onProgress(read, total, n == -1L)
                    return n
                }
            }
            // The new body keeps the old type and length but reads through the counting source.
            // Progress is therefore reported as the caller consumes the body, not inside this
            // interceptor.
            response.newBuilder()
                .body(ResponseBody.create(body.contentType(), total, Okio.buffer(source))).build()
        }.build()
}

/** [body] reporting its writing to [listener]. */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // Done is reported when the count reaches the content length. For a 5000-byte
                // body, writes of 4096 and 904 give done only on the second.
                listener.onProgress(written, total, written == total)
            }
        })
        body.writeTo(counting)
        // Flushing pushes the buffered tail through the counting sink. Without it, the last bytes
        // could stay buffered, uncounted and unsent.
        counting.flush()
    }
}
