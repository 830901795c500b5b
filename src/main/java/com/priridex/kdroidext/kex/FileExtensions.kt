package com.priridex.kdroidext.kex

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

// Resolves the "_data" column of a content URI; falls back to the URI's own path when the query yields no cursor.
fun Uri.realPath(context: Context): Uri {
    var path: String
    context.contentResolver.query(this, null, null, null, null).let { cursor ->
        if (cursor == null) {
            // Throws if the URI has no path component.
            path = this.path!!
        } else {
            cursor.use {
                cursor.moveToFirst()
                path = cursor.getString(cursor.getColumnIndex("_data"))
            }
        }
    }
    return Uri.parse(path)
}

fun String.toUri(): Uri = Uri.parse(this)
fun File.toUri(): Uri = Uri.fromFile(this)
fun Uri.toFile(): File = File(this.path)

fun File.copyInputStreamToFile(inputStream: InputStream) {
    // Closes the caller's stream when done, even if copying fails; the file is truncated and
    // overwritten, not appended.
    inputStream.use { input ->
        FileOutputStream(this).use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
