/*
 * Helpers that turn a URI into a path by URL-decoding its text and keeping only what follows the
 * last colon, plus a simple width and height pair.
 */
package com.zalroria.sample_app

import android.net.Uri
import android.os.Environment
import java.net.URLDecoder

class Commons {
    companion object {
        fun getDirName(uri: Uri): String {
            val decoded = URLDecoder.decode(uri.toString(), "utf-8")
            val parts = decoded.split(":")
            return parts[parts.size - 1]
        }

        fun getStaticFilePath(uri: Uri): String {
            val decoded = URLDecoder.decode(uri.toString(), "utf-8")
            val parts = decoded.split(":")
            return Environment.getExternalStorageDirectory().path + "/" + parts[parts.size - 1]
        }
    }

    class Size(var width: Int, var height: Int)
}
