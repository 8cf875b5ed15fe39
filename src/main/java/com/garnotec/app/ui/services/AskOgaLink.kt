package com.garnotec.app.ui.services

import java.util.Locale

/** Reads an Ask Oga request code from a pasted link (…/ask/CODE), a whole share message or a bare code. */
object AskOgaLink {
    private val LINK = Regex("""https?://\S*/ask/([A-Za-z0-9]+)""")
    private val CODE = Regex("[A-Z0-9]{4,40}")

    /** The upper-cased code, or null when the text holds none. */
    fun fromText(text: String): String? {
        val code = (LINK.find(text)?.groupValues?.get(1) ?: text.trim()).uppercase(Locale.US)
        return code.takeIf { CODE.matches(it) }
    }
}
