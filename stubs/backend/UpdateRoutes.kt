// Stand-in for the app's backend server, used by tests and the start command:
// app updates — /downloads/app/release.json and the APK it names. At start the APK is built as a
// zip of the small file the seed's "release" names (in stubs/backend), and its sha256 is taken
// from the built bytes.
package backend

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun updateRoutes(s: BackendServer): Map<String, Handler> {
    val release = s.state.seed.getJSONObject("release")
    val dir = File(System.getProperty("backend.seed") ?: "stubs/backend/seed.json").absoluteFile.parentFile
    val name = release.getString("file")
    val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(File(dir, name).readBytes())
            zip.closeEntry()
        }
    }.toByteArray()
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    val path = "/downloads/app/Billam-${release.getString("version_name")}.apk"
    return mapOf(
        "GET /downloads/app/release.json" to { _ ->
            ok(
                "version_code" to release.getLong("version_code"), "version_name" to release.getString("version_name"),
                "mandatory" to release.optBoolean("mandatory"), "apk_url" to "https://updates.example$path",
                "sha256" to sha256, "release_notes" to release.optJSONArray("release_notes"),
            )
        },
        "GET $path" to { _ -> Reply(200, json(), apk) },
    )
}
