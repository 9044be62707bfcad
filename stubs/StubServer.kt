// Stand-in for the two outside hosts the app talks to, which can't be reached
// here: the Vosk model host (ModelManager.MODEL_URL) and the update server
// (AutoUpdater's CHECK_URL). It serves on 127.0.0.1 with a free port:
//   /model.zip     a zip of a stand-in model folder (am/ and conf/ files)
//   /version.json  the version it is given, the url and sha256 of /app.apk
//   /app.apk       a stand-in APK file
// Any other path answers 404. `files` may be given more paths to serve.
package com.brimelix.app.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StubServer(version: String) : AutoCloseable {

    val files = mutableMapOf<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        files["/model.zip"] = zip(mapOf(
            "vosk-model-small-en-us-0.15/am/final.mdl" to "stand-in acoustic model",
            "vosk-model-small-en-us-0.15/conf/model.conf" to "--sample-frequency=16000"))
        val apk = "stand-in APK $version".toByteArray()
        files["/app.apk"] = apk
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        files["/version.json"] =
            """{"version":"$version","url":"$base/app.apk","sha256":"$sha"}""".toByteArray()
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** A zip holding each name with its text. */
        fun zip(entries: Map<String, String>): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { z ->
                for ((name, text) in entries) {
                    z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
                }
            }
            return bytes.toByteArray()
        }
    }
}
