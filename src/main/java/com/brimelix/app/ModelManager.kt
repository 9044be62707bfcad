/*
 * Makes sure an offline speech model is present in app storage, downloading a zip archive into the
 * cache directory and extracting it into filesDir on first use. ensure is the entry point and
 * blocks on network and disk I/O, so it belongs on a background thread. isReady decides both
 * whether to skip the download and whether extraction produced a usable model, while status text
 * and percentages flow back through the log and progress callbacks.
 */
package com.brimelix.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Verwaltet das Vosk-Spracherkennungsmodell. Lädt es bei Bedarf herunter
 * und entpackt es lokal.
 */
object ModelManager {

    const val MODEL_NAME = "vosk-model-small-en-us-0.15"
    const val MODEL_URL  = "https://alphacephei.com/vosk/models/$MODEL_NAME.zip"

    fun modelDir(ctx: Context) = File(ctx.filesDir, MODEL_NAME)

    /**
     * Ready means the "am" and "conf" entries exist in the model folder, so the archive must
     * unpack into a top-level folder named MODEL_NAME.
     */
    fun isReady(ctx: Context) =
        File(modelDir(ctx), "am").exists() && File(modelDir(ctx), "conf").exists()

    /** Lädt + entpackt das Modell falls nötig. progress(prozent, 100). */
    fun ensure(ctx: Context, log: (String) -> Unit, progress: (Int, Int) -> Unit): Boolean {
        if (isReady(ctx)) { log("Vosk-Modell vorhanden ✓"); return true }
        val zip = File(ctx.cacheDir, "vosk-model.zip")
        return try {
            log("Lade Spracherkennungs-Modell ($MODEL_NAME, ca. 42 MB) …")
            // A set system property replaces the default download address.
            val conn = URL(System.getProperty("jarvis.model.url", MODEL_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 20000; conn.readTimeout = 60000
            conn.setRequestProperty("User-Agent", "Jarvis-Android/1.0")
            // Progress is reported only when the length is known: 21 MB read of 42 MB reports (50,
            // 100).
            val total = conn.contentLengthLong
            val inp = conn.inputStream
            inp.use { zip.outputStream().use { out ->
                val buf = ByteArray(65536); var read: Long = 0; var len: Int
                while (inp.read(buf).also { len = it } >= 0) {
                    out.write(buf, 0, len); read += len
                    if (total > 0) progress(((read * 100) / total).toInt(), 100)
                }
            } }
            log("Download fertig – entpacke …")
            // Extraction starts only after the whole download is written, and the result is
            // checked again with isReady rather than assumed.
            unzip(zip, ctx.filesDir)
            zip.delete()
            isReady(ctx)
        } catch (e: Exception) {
            // Only the archive is removed; any files already extracted stay in place.
            zip.delete()
            log("❌ Modell-Download fehlgeschlagen: ${e.message}"); false
        }
    }

    private fun unzip(zip: File, dest: File) {
        // Each entry's canonical path must lie strictly below dest, so names such as "../x" stop
        // extraction with an IOException, and files written before that remain. Directory entries
        // are skipped, and folders arise from mkdirs.
        val canon = dest.canonicalPath
        ZipInputStream(zip.inputStream()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    val f = File(dest, e.name)
                    if (!f.canonicalPath.startsWith(canon + File.separator)) throw IOException("Zip-Slip: ${e.name}")
                    f.parentFile?.mkdirs()
                    f.outputStream().use { out -> zis.copyTo(out) }
                }
                zis.closeEntry(); e = zis.nextEntry
            }
        }
    }
}
