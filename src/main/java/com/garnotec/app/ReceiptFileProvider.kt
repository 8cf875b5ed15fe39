/*
 * Read-only content provider that serves receipt PNGs stored in the receipts directory under the
 * app cache. Both openFile and query resolve the URI through receiptFile, which accepts only a
 * strict file name whose path stays directly in that directory. insert, update and delete always
 * throw.
 */
package com.garnotec.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ReceiptFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * The name must be one of two fixed prefixes, then -Receipt-, then 1 to 80 letters, digits,
     * underscores or hyphens, then .png. Comparing canonical parents also rejects a name that
     * resolves outside the receipts directory, for example through a symbolic link.
     */
    private fun receiptFile(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException("Provider unavailable")
        val name = uri.lastPathSegment ?: throw FileNotFoundException("Receipt missing")
        if (!Regex("(?:Billam|Teleclasp)-Receipt-[A-Za-z0-9_-]{1,80}\\.png").matches(name)) {
            throw FileNotFoundException("Invalid receipt")
        }
        val root = File(ctx.cacheDir, "receipts").canonicalFile
        val file = File(root, name).canonicalFile
        if (file.parentFile != root) throw FileNotFoundException("Invalid receipt path")
        return file
    }

    override fun getType(uri: Uri): String = "image/png"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode r is accepted; w, rw or rwt fail before any file lookup.
        if (mode != "r") throw FileNotFoundException("Read only")
        val file = receiptFile(uri)
        if (!file.isFile) throw FileNotFoundException("Receipt not found")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = receiptFile(uri)
        // Requested columns are limited to display name and size, and any others are dropped
        // silently, so a projection with neither yields a cursor with no columns and one row.
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val cursor = MatrixCursor(columns.toTypedArray())
        cursor.addRow(columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
}
