/*
 * Fetches a URL and writes the response body into a new file under the cache's media folder, then
 * returns that file.
 */
package com.peltenex.whatsappapi

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Downloads a media file into the app's cache (cache/media, shared through FileProvider). */
object Downloader {

    fun downloadToCache(context: Context, url: String): File {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        try {
            // A non-2xx status throws before any file is created.
            if (conn.responseCode !in 200..299) throw RuntimeException("download failed http=${conn.responseCode}")
            val dir = File(context.cacheDir, "media").apply { mkdirs() }
            // The file is named after the last path segment, without the query. For example,
            // ".../logo.png?v=2" gives "logo.png", and a URL ending in "/" gives "media". The
            // millisecond prefix keeps repeated names apart.
            val name = url.substringAfterLast('/').substringBefore('?').ifBlank { "media" }
            val file = File(dir, "${System.currentTimeMillis()}_$name")
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } finally {
            conn.disconnect()
        }
    }
}
