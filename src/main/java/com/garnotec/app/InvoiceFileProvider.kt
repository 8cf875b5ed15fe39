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
 * Read-only access to the invoice, quote and receipt PDFs InvoicesScreen keeps in cacheDir/invoices
 * (authority com.garnotec.vtu.invoices).
 */
class InvoiceFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun pdfFile(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException("Provider unavailable")
        val name = uri.lastPathSegment ?: throw FileNotFoundException("PDF missing")
        // Only the names InvoicesScreen writes: one segment, 1–80 letters, digits, "_" or "-".
        if (!Regex("Billam-(?:Invoice|Quote|Receipt)-[A-Za-z0-9_-]{1,80}\\.pdf").matches(name)) {
            throw FileNotFoundException("Invalid PDF")
        }
        val root = File(ctx.cacheDir, "invoices").canonicalFile
        val file = File(root, name).canonicalFile
        if (file.parentFile != root) throw FileNotFoundException("Invalid PDF path")
        return file
    }

    override fun getType(uri: Uri): String = "application/pdf"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Read only")
        val file = pdfFile(uri)
        if (!file.isFile) throw FileNotFoundException("PDF not found")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = pdfFile(uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val cursor = MatrixCursor(columns.toTypedArray())
        cursor.addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() }.toTypedArray())
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
}
