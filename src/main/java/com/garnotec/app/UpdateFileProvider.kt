/*
 * Serves one cached file to other apps by content URI. updateFile maps the URI to a fixed file
 * under cacheDir/updates and rejects any other path. openFile hands out a read-only descriptor for
 * that file, and query reports its name and size.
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

/**
 * Read-only access to the verified update in cacheDir/updates, for the package installer
 * (content://com.garnotec.app.fileprovider/TeleClasp-update.apk, as UpdateManager builds it).
 */
class UpdateFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun updateFile(uri: Uri): File {
        // Without a context the cache directory can't be located, so the call fails as a missing
        // file, the exception openFile declares.
        val ctx = context ?: throw FileNotFoundException("Provider unavailable")
        // The one file UpdateManager writes; any other path is refused.
        if (uri.path != "/TeleClasp-update.apk") throw FileNotFoundException("Invalid update")
        return File(File(ctx.cacheDir, "updates"), "TeleClasp-update.apk")
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode string "r" passes; "rw", "w" and "rt" are all refused, so no caller
        // gets a writable descriptor.
        if (mode != "r") throw FileNotFoundException("Read only")
        val file = updateFile(uri)
        if (!file.isFile) throw FileNotFoundException("Update not found")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Unlike openFile, this does not check that the file exists; File.length() gives 0 for an
        // absent file, so the row then reports size 0. Projection, selection and sort are ignored:
        // the cursor always has both columns and one row.
        val file = updateFile(uri)
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        cursor.addRow(arrayOf<Any>(file.name, file.length()))
        return cursor
    }

    /**
     * Every write entry point throws, so the provider can only be read.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
}
