package com.garnotec.app

import android.app.Application
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The link gateway: when the system property "garnotec.edge" holds a base such as
 * http://127.0.0.1:8080, every https URL the app opens goes to that base, keeping its path and
 * query (base + url.file). Otherwise https uses the platform's default handler. The property is
 * read at connection time. java.net.URL allows one factory per JVM; a second install (e.g. another
 * Robolectric sandbox) fails and is ignored, since the first factory reads the same property.
 */
object BillamEdge {
    const val PROPERTY = "garnotec.edge"

    @Volatile private var installed = false

    fun install(app: Application) {
        try {
            if (installed) return
            installed = true
            // Made before the factory is set, so it holds the platform's default https handler.
            val handler = EdgeHandler(URL("https://localhost/"))
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") handler else null }
        } catch (_: Throwable) {
            // Never throws: a factory is already installed, or the platform refused.
        }
    }

    private class EdgeHandler(private val plain: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = target(u).openConnection()

        override fun openConnection(u: URL, p: Proxy): URLConnection = target(u).openConnection(p)

        // URL(plain, spec) with the same protocol reuses plain's (default) handler.
        private fun target(u: URL): URL {
            val base = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')
            return if (base.isNullOrEmpty()) URL(plain, u.toExternalForm()) else URL(base + u.file)
        }
    }
}
